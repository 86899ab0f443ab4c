/*
 * Handles the server response to a coupon claim that SeckillFragment.take_active starts. Code 200
 * opens a dialog whose confirm button opens GoodsDetailsActivity for the claimed goods id. Code
 * 402 shows the server message and sets the item's stock to "0" in memory and in the cached list.
 * It then redraws the row at the position captured when the user tapped. Any other code only shows
 * the server message.
 */
package com.quaranix.zhunong.page.home.home.seckill

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.base.BaseResponse
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.page.goods.GoodsDetailsActivity
import com.quaranix.zhunong.utils.ToastUtil
import io.reactivex.functions.Consumer
import org.jetbrains.anko.internals.AnkoInternals

internal class TakeActiveConsumer(private val fragment: SeckillFragment,
                                  private val goodsId: String,
                                  private val data: SeckillDataBean.SeckillDataInfo,
                                  private val postion: Int) : Consumer<BaseResponse> {

    override fun accept(response: BaseResponse?) {
        // Only code 200 offers navigation, and the dialog's confirm passes goodsId as the "id"
        // extra.
        if (response!!.code == 200) {
            val tuiChuDialog = TuiChuDialog(
                    listener = object : TuiChuDialog.BtnClickListener {
                        override fun okBtn(dialog: TuiChuDialog) {
                            AnkoInternals.internalStartActivity(fragment.context!!, GoodsDetailsActivity::class.java, arrayOf("id" to goodsId))
                            dialog.dismiss()
                        }
                    }, title = "抢券成功", content = "前往购买商品", ok_title = null)
            tuiChuDialog.show(fragment.activity!!.supportFragmentManager, "")
        } else if (response.code == 402) {
            ToastUtil.showToast(fragment.context, response.msg)
            // The bound item is changed in place, so the adapter sees the new stock when the row
            // is redrawn.
            data.c_store = "0"
            val str = SPUtils.getInstance().getString(SpConfig.MIAOSHADATE)
            // The cached list is indexed by the adapter position. This assumes that both lists
            // have the same order, which holds when the adapter list came from that cache or from
            // the response that SaveSeckillData saved.
            val datainfo =
                    Gson().fromJson<List<SeckillDataBean.SeckillDataInfo>>(str, object : TypeToken<List<SeckillDataBean.SeckillDataInfo>>() {}.type)
            // Marks the cached entry of this row.
            datainfo!![postion].c_store = "0"
            val jsonStr = Gson().toJson(datainfo)
            SPUtils.getInstance().put(SpConfig.MIAOSHADATE, jsonStr)
            // Only the one row is redrawn, and the rest of the list stays unchanged.
            fragment.adapter?.notifyItemChanged(postion)
        } else {
            ToastUtil.showToast(fragment.context, response.msg)
        }
    }
}
