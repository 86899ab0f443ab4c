/*
 * Handles a tap on a seckill row's exchange button. A selected button opens a confirmation dialog
 * that shows the item's integral cost. Confirming starts the claim through the fragment's
 * take_active. While the request runs, further confirmations are blocked for five seconds by the
 * fragment's isCanClick flag and timer.
 */
package com.quaranix.zhunong.page.home.home.seckill

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.utils.ToastUtil
import java.util.TimerTask
import kotlinx.android.synthetic.main.item_seckill.view.*

internal class ExchangeClickHandler(private val adapter: SeckillAdapter, private val holder: BaseViewHolder, private val item: SeckillDataBean.SeckillDataInfo) : (TextView) -> Unit {

    override fun invoke(view: TextView) {
        // The selected state of the button decides the path, so a button that
        // ExpiredTimeOverListener has deselected falls through to the toast below.
        if (holder.itemView.duihuan_btn.isSelected) {
            // When isCanClick is false the tap is ignored silently, with no dialog and no toast.
            if (adapter.fragment.isCanClick) {
                val tuiChuDialog = TuiChuDialog(
                        listener = object : TuiChuDialog.BtnClickListener {
                            override fun okBtn(dialog: TuiChuDialog) {
                                // The flag is cleared before the request starts. A second
                                // confirmation within the next 5000 ms never reaches take_active.
                                // For example, a tap two seconds after confirming does nothing.
                                adapter.fragment.isCanClick = false
                                // layoutPosition is read at confirm time, and TakeActiveConsumer
                                // later uses it to index both the adapter and the cached list.
                                adapter.fragment.take_active(item, holder.layoutPosition, item.goods_id)
                                // Re-enabling is time based only, so clicks open again after 5000
                                // ms whether or not the response has arrived.
                                adapter.fragment.timer.schedule(object : TimerTask() {
                                    override fun run() {
                                        adapter.fragment.isCanClick = true
                                    }
                                }, 5000)
                                dialog.dismiss()
                            }
                        },
                        title = "确定兑换",
                        content = "是否确定用" + "${item.c_use_integral}" + "积分兑换该优惠券", ok_title = null)
                tuiChuDialog.show(adapter.fragment.activity!!.supportFragmentManager, "")
            }
        } else {
            // The toast repeats whatever text the unselected button currently shows.
            ToastUtil.showToast(adapter.context, holder.itemView.duihuan_btn.text.toString())
        }
    }

}
