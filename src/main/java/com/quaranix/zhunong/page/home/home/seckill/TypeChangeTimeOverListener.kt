/*
 * When a row's countdown finishes, this sets the item's type to "1" and redraws that row.
 */
package com.quaranix.zhunong.page.home.home.seckill

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.view.MySeclillView

class TypeChangeTimeOverListener(
    private val adapter: SeckillAdapter, private val item: SeckillDataBean.SeckillDataInfo,
    private val holder: BaseViewHolder) : MySeclillView.TimeOverListener {
    override fun timeOver() {
        // The change is made on the shared item, so the rebind reads the new type.
        item.type = "1"
        adapter.notifyItemChanged(holder.layoutPosition)
    }
}
