/*
 * Fills each seckill coupon row from its SeckillDataInfo and compares c_begin_time with the
 * current epoch second to set item.type. That type then picks the button state, the countdown
 * label and which timestamp MySeclillView counts down to. item.type is written back to the item,
 * so a row once marked "1" stays so across rebinds. Each bind attaches new countdown listeners and
 * a click handler built from this adapter, holder and item.
 */
package com.quaranix.zhunong.page.home.home.seckill

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaranix.zhunong.R
import com.quaranix.zhunong.entity.SeckillDataBean
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.MyDateUtils
import com.quaranix.zhunong.utils.ext.click
import com.quaranix.zhunong.view.MySeclillView

/**
 * 秒杀券列表（item_seckill）：未开始的倒计时到开始，进行中的倒计时到结束
 */
class SeckillAdapter(val fragment: SeckillFragment, layoutResId: Int) :
    BaseQuickAdapter<SeckillDataBean.SeckillDataInfo, BaseViewHolder>(layoutResId) {

    override fun convert(holder: BaseViewHolder, item: SeckillDataBean.SeckillDataInfo) {
        ImageUtils.loadImage(context, item.c_list_img, holder.getView(R.id.my_qimg))
        holder.setText(R.id.quan_name, item.c_active_name)
        holder.setText(R.id.b_goods_name, "本券只是用于购买：" + item.g_name)
        // Times are stored as epoch seconds, so they are multiplied by 1000 for the millisecond
        // formatter.
        holder.setText(R.id.b_times, "时间：" + MyDateUtils.getTime(item.c_begin_time.toLong() * 1000, "HH:mm:ss") +
                "~" + MyDateUtils.getTime(item.c_end_time.toLong() * 1000, "HH:mm:ss"))
        holder.setText(R.id.b_jifen_tv, item.c_use_integral)
        val time = System.currentTimeMillis() / 1000//现在时间（秒）
        // type:0===未开始   type:1===进行中，已是"1"的不再按时间判断
        if (item.type != "1") {
            // Example: begin 1000 and now 1005 gives "1"; now 995 gives "0", and the row then
            // counts down 5 seconds to the start.
            item.type = if (item.c_begin_time.toLong() <= time) "1" else "0"
        }
        val btn = holder.getView<TextView>(R.id.duihuan_btn)
        val seclillView = holder.getView<MySeclillView>(R.id.b_seclillView)
        if (item.type == "1") {
            btn.visibility = View.VISIBLE
            // 库存为空或"0"都是抢光了
            if (item.c_store != "" && item.c_store != "0") {
                btn.text = "兑换"
                btn.isSelected = true
            } else {
                btn.text = "已抢光"
                btn.isSelected = false
            }
            holder.setText(R.id.daojishi_tvv, "剩余倒计时：")
            seclillView.setOnTimeOverListener(ExpiredTimeOverListener(holder))
                .setallTime((item.c_end_time.toLong() - time).toInt()).start()
        } else {
            btn.visibility = View.GONE
            holder.setText(R.id.daojishi_tvv, "开始倒计时：")
            seclillView.setOnTimeOverListener(TypeChangeTimeOverListener(this, item, holder))
                .setallTime((item.c_begin_time.toLong() - time).toInt()).start()
        }
        // The handler gets the current holder and item, so each rebind gives the button a handler
        // for the row it now shows.
        btn.click(block = ExchangeClickHandler(this, holder, item))
        holder.itemView.click(block = NoOpViewClickHandler)
    }
}
