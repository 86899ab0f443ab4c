/*
 * Click handler for a row's second order button. It branches on the current text of order_btn2 to
 * cancel the order, agree to a cancel request, view or fill in logistics, or request a refund. The
 * dialog branches collect the user's text and call the matching BaseOrderFragment operation, which
 * closes the dialog on success. Labels not listed are ignored.
 */
package com.quaranix.zhunong.page.order

import android.content.Intent

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.dialog.SubMessageDialog
import com.quaranix.zhunong.entity.OrderDataBean
import com.quaranix.zhunong.view.MyOrderBtn

class SecondButtonAction(
    private val adapter: OrderAdapter,
    private val holder: BaseViewHolder,
    private val item: OrderDataBean.OrderDataInfo
) : (MyOrderBtn) -> Unit {
    override fun invoke(it: MyOrderBtn) {
        when (holder.itemView.findViewById<MyOrderBtn>(R.id.order_btn2).text.toString()) {
            "取消订单"->{
                val dialog = SubMessageDialog("取消订单", object : SubMessageDialog.BtnClickListener {
                    override fun okBtn(content: String, dialog: SubMessageDialog) {
                        adapter.fragment.cancel_order(item.order_id, content, dialog)
                    }
                })
                // Needs the fragment to be attached, since activity!! supplies the fragment
                // manager.
                dialog.show(adapter.fragment.activity!!.supportFragmentManager, "")
            }
            "同意取消"->{
                val dialog = SubMessageDialog("同意取消", object : SubMessageDialog.BtnClickListener {
                    override fun okBtn(content: String, dialog: SubMessageDialog) {
                        // "1" is the type for agreeing, against "2" for FirstButtonAction's
                        // refusal.
                        adapter.fragment.handel_cancel(item.order_id, content, "1", dialog)
                    }
                })
                dialog.show(adapter.fragment.activity!!.supportFragmentManager, "")
            }
            "查看物流"->{
                // Same screen as FirstButtonAction's logistics branch, told apart by the "type"
                // extra "2".
                adapter.context.startActivity(
                    Intent(
                        adapter.context,
                        LogisticsActivity::class.java
                    )
                        .putExtra("img", item.list_img).putExtra("num", item.buy_num)
                        .putExtra("id", item.order_id).putExtra("type","2")
                )
            }
            "填写物流"->{
                // Passes only the order id, unlike the logistics view, which also sends the image
                // and quantity.
                adapter.context.startActivity(
                    Intent(
                        adapter.context,
                        WuLiuTuiHuoActivity::class.java
                    ).putExtra("id", item.order_id)
                )
            }
            "申请退款"->{
                // The dialog title differs from the button label; the entered reason is sent as
                // the refund explanation.
                val dialog = SubMessageDialog("退款原因", object : SubMessageDialog.BtnClickListener {
                    override fun okBtn(content: String, dialog: SubMessageDialog) {
                        adapter.fragment.apply_refund(item.order_id, content, dialog)
                    }
                })
                dialog.show(adapter.fragment.activity!!.supportFragmentManager, "")
            }
        }
    }
}
