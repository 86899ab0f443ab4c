/*
 * Marks a row's exchange button as ended and deselected once its countdown runs out.
 */
package com.quaranix.zhunong.page.home.home.seckill

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.view.MySeclillView
import kotlinx.android.synthetic.main.item_seckill.view.*

class ExpiredTimeOverListener(

    private val holder: BaseViewHolder
) : MySeclillView.TimeOverListener {

    override fun timeOver() {
        holder.itemView.duihuan_btn.text = "已结束"
        // Deselecting routes later taps to the toast branch of ExchangeClickHandler.
        holder.itemView.duihuan_btn.isSelected = false
    }

}
