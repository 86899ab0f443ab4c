/*
 * Binds one order row: goods, totals, state text and up to three action buttons. Button labels
 * come from layered rules, and every bind installs click actions for the row and the three buttons
 * built from this holder and item.
 */
package com.quaranix.zhunong.page.order

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.entity.OrderDataBean
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.YunSuanUtils
import com.quaranix.zhunong.utils.ext.click
import com.quaranix.zhunong.view.MyOrderBtn

/**
 * 订单列表（item_order_goods）。三个按钮的文字和订单详情页相同，点击时按文字分别处理
 */
class OrderAdapter(val fragment: BaseOrderFragment, layoutResId: Int) :
    BaseQuickAdapter<OrderDataBean.OrderDataInfo, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder, item: OrderDataBean.OrderDataInfo) {
        ImageUtils.loadImage(context, item.list_img, holder.getView(R.id.goods_img))
        holder.setText(R.id.goods_name, item.goods_name + "  " + item.norms)
        holder.setText(R.id.price_tv, "￥" + item.single_price)
        holder.setText(R.id.num_tv, "x" + item.buy_num)
        // Shipping shown is YunSuanUtils.mul of postage and buy_num, both converted to Float; with
        // postage 5 and 3 items it multiplies 5 by 3.
        holder.setText(R.id.total_price, "共" + item.buy_num + "件商品 合计：￥" + item.total_money + "（含运费¥" + YunSuanUtils.mul(item.postage.toFloat(), item.buy_num.toFloat()) + "）")
        holder.setText(R.id.integral_tv, "完成可获得" + item.integral + "积分")
        holder.setText(R.id.order_num, "订单编号：" + item.order_num)
        // States outside 1, 2, 3, 4 and 9 show blank text.
        holder.setText(R.id.state_tv, when (item.state) {
            "1" -> "待付款"
            "2" -> "待发货"
            "3" -> "待收货"
            "4" -> "已关闭"
            "9" -> "已完成"
            else -> ""
        })

        // 按钮1、2、3的文字，null为隐藏；规则同OrderDetailActivity
        var labels = arrayOf<String?>(null, null, null)
        // Later rules override earlier ones: state sets the base, a cancel_state of 2 or 9
        // replaces it, and a refund_state of 2 or 9 replaces that. Example: state 3 with
        // refund_state 2, refund type 2 and r_state 3 leaves only 查看物流 on button 2.
        when (item.state) {
            "1" -> labels = arrayOf(null, "取消订单", "去支付")
            "2" -> labels = arrayOf(null, "申请退款", "提醒发货")
            "3" -> labels = arrayOf("查看物流", "申请退款", "确认收货")
        }
        //取消
        when (item.cancel_state) {
            "2" -> labels = if (item.cancel_info.type == "2") arrayOf("拒绝取消", "同意取消", null) else arrayOf(null, null, null)
            "9" -> labels = arrayOf(null, null, null)
        }
        //退款：退货退款时只剩按钮2，填写或查看退货物流
        when (item.refund_state) {
            "2" -> labels = arrayOf(null, if (item.refund_info.type != "2") null else when (item.refund_info.r_state) {
                "2" -> "填写物流"
                "3" -> "查看物流"
                else -> null
            }, null)
            "9" -> labels = arrayOf(null, null, null)
        }
        // 没有可操作的按钮时显示订单详情
        if (labels.all { it == null }) {
            // Example: state 4, or state 1 with cancel_state 9, ends with only 订单详情 on button 3.
            labels = arrayOf(null, null, "订单详情")
        }
        val btns = arrayOf(
            holder.getView<MyOrderBtn>(R.id.order_btn1),
            holder.getView<MyOrderBtn>(R.id.order_btn2),
            holder.getView<MyOrderBtn>(R.id.order_btn3)
        )
        for (i in btns.indices) {
            btns[i].visibility = if (labels[i] == null) View.GONE else View.VISIBLE
            btns[i].setText(labels[i] ?: "")
            // Only button 3 can be selected, and not when it shows 订单详情.
            btns[i].isSelected = i == 2 && labels[i] != "订单详情"
        }

        holder.itemView.click(block = OpenDetailAction(this, item))
        btns[0].click(block = FirstButtonAction(this, holder, item))
        btns[1].click(block = SecondButtonAction(this, holder, item))
        btns[2].click(block = ThirdButtonAction(this, holder, item))
    }
}
