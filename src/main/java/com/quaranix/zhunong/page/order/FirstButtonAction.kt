/*
 * Click handler for a row's first order button. It branches on the text currently shown on
 * order_btn1 in the same row, not on the clicked view, so the label decides the action. Any label
 * not listed does nothing.
 */
package com.quaranix.zhunong.page.order

import android.content.Intent

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.dialog.SubMessageDialog
import com.quaranix.zhunong.entity.OrderDataBean
import com.quaranix.zhunong.view.MyOrderBtn

class FirstButtonAction(
    private val adapter: OrderAdapter,
    private val holder: BaseViewHolder,
    private val item: OrderDataBean.OrderDataInfo
) : (MyOrderBtn) -> Unit {
    override fun invoke(it: MyOrderBtn) {
        when (holder.itemView.findViewById<MyOrderBtn>(R.id.order_btn1).text.toString()) {
           "拒绝取消"->{ //拒绝取消
                val dialog = SubMessageDialog("拒绝取消", object : SubMessageDialog.BtnClickListener {
                    override fun okBtn(content: String, dialog: SubMessageDialog) {
                        // "2" is the type sent to handel_cancel for a refusal; handel_cancel
                        // closes the dialog only on success.
                        adapter.fragment.handel_cancel(item.order_id, content, "2", dialog)
                    }
                })
                dialog.show(adapter.fragment.activity!!.supportFragmentManager, "")
            }
            "查看物流"->{
                // The "type" extra "1" marks this first button; SecondButtonAction opens the same
                // screen with "2".
                adapter.context.startActivity(
                    Intent(
                        adapter.context,
                        LogisticsActivity::class.java
                    )
                        .putExtra("img", item.list_img).putExtra("num", item.buy_num)
                        .putExtra("id", item.order_id).putExtra("type","1")
                )
            }

        }
    }
}
