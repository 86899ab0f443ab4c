/*
 * Binds each SortGoodsDataBean.Data row into the item views; every bind sets the row's click for
 * the item it currently shows.
 */
package com.quaranix.zhunong.page

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.entity.SortGoodsDataBean
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ext.click

/**
 * 商品列表（item_home_good），点击打开商品详情
 */
class GoodsAdapter(layoutResId: Int) : BaseQuickAdapter<SortGoodsDataBean.Data, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder, item: SortGoodsDataBean.Data) {
        ImageUtils.loadImage(context, item.c_list_img, holder.getView(R.id.img_good))
        holder.setText(R.id.g_name, item.g_name)
        // Example: price 12.5 with unit kg shows ￥12.5/kg.
        holder.setText(R.id.c_price, "￥" + item.c_price + "/" + item.g_unit)
        holder.itemView.click {
            GoodsDetailsActivity.start(context, item.id)
        }
    }
}
