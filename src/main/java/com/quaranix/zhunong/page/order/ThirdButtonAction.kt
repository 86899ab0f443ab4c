/*
 * Click handler for a row's third order button. It branches on the current text of order_btn3 to
 * send a shipping reminder, pay, open the order details or confirm receipt. adapter is public so
 * that ShipRemindThread and its runnables can reach the fragment and context. Payment goes through
 * PayDialog, and a successful result refreshes every registered order tab.
 */
package com.quaranix.zhunong.page.order

import android.content.Intent

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.dialog.PayDialog
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.OrderDataBean
import com.quaranix.zhunong.page.PayH5Activity
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.view.MyOrderBtn

import org.greenrobot.eventbus.EventBus

class ThirdButtonAction(
   val adapter: OrderAdapter,
    private val holder: BaseViewHolder,
    private val item: OrderDataBean.OrderDataInfo) : (MyOrderBtn) -> Unit {
    override fun invoke(it: MyOrderBtn) {
        when (holder.itemView.findViewById<MyOrderBtn>(R.id.order_btn3).text.toString()) {

           "提醒发货"->{
               // Shows loading, waits 1.5 seconds on the new thread, then hides it and toasts;
               // nothing else is sent from this branch.
               ShipRemindThread(this).start()
            }
           "去支付"->{
               // PayDialog is built with the host activity cast to BaseActivity and the order
               // total, so the host must be a BaseActivity and the fragment must be attached.
               val payDialog = PayDialog(object :PayDialog.BtnClickListener{
                   override fun okBtn(payType: String, payDialog: PayDialog) {
                       // Any payType other than the three handled here leaves the dialog open and
                       // does nothing.
                       if(payType=="yin"){
                           // "yin" opens a web payment page and leaves PayDialog open; "ali" and
                           // "wexin" pass the order id to the dialog's own pay methods.
                           adapter.context.startActivity(Intent(adapter.context,PayH5Activity::class.java).putExtra("title","支付").putExtra("id",item.order_id))
                       }else if(payType=="ali"){
                           payDialog.pay(item.order_id)
                       }else if(payType=="wexin"){
                           payDialog.payWx(item.order_id)
                       }
                   }

                   override fun payResult(result: String, payDialog: PayDialog) {
                       //支付结果  9000支付成功  6001支付取消
                       when (result) {
                           "9000" -> {
                               // Every registered order tab reloads from page 1 through
                               // pointEvent.
                               EventBus.getDefault().post(BaseOrderFragment.REFRESH_ORDER)
                               payDialog.dismiss()
                               ToastUtil.showToast(adapter.context, "支付成功")
                           }
                           "6001" -> {
                               payDialog.dismiss()
                               ToastUtil.showToast(adapter.context, "您取消了支付")
                           }
                           else -> {
                               payDialog.dismiss()
                               ToastUtil.showToast(adapter.context, "支付失败")
                           }
                       }
                   }

               },
                   adapter.fragment.activity as BaseActivity,item.total_money)
               payDialog.show(adapter.fragment.activity!!.supportFragmentManager,"")
            }
           "订单详情"->{
               adapter.context.startActivity(
                   Intent(
                       adapter.context,
                       OrderDetailActivity::class.java
                   )
                       .putExtra("order_id", item.order_id)
               )
            }
           "确认收货"->{
                val tuiChuDialog = TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                    override fun okBtn(dialog: TuiChuDialog) {
                        // sure_take_goods takes no dialog, so this one closes at once whatever the
                        // request's outcome; the list refresh follows only on success.
                        adapter.fragment.sure_take_goods(item.order_id)
                        dialog.dismiss()
                    }
                }, "确认收货", "是否确认收货", null)
                // Same attachment requirement as the payment dialog, because of activity!!.
                tuiChuDialog.show(adapter.fragment.activity!!.supportFragmentManager, "")
            }
        }
    }
}
