/*
 * Shows one order's details and lets the user act on it according to its state. getData loads the
 * order, stores it in data, fills the views and sets the labels and visibility of order_btn1 to
 * order_btn3. The click handlers choose an action by reading the button's current label, so
 * getData's label choices decide what each tap does. Each action either opens another screen or
 * dialog, or sends a request and then posts "REFRESHORDER" and calls getData again. mHandler runs
 * a once-per-second countdown from the server's last_time, and when it ends it calls getData
 * again.
 */
package com.quaranix.zhunong.page.order

import android.os.Handler
import android.os.Message
import android.view.View
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.dialog.PayDialog
import com.quaranix.zhunong.dialog.SubMessageDialog
import com.quaranix.zhunong.dialog.TuiChuDialog
import com.quaranix.zhunong.entity.OrderDetailDataBean
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.PayH5Activity
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.YunSuanUtils
import com.quaranix.zhunong.utils.ext.click
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class OrderDetailActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_order_detail
    }

    /**
     * Set only by a successful getData. mHandler and the click handlers read it, which works
     * because getData assigns it before it starts the countdown or sets any button label.
     */
    private lateinit var data: OrderDetailDataBean.Data
    /**
     * The only message code mHandler acts on. Posting it starts a countdown tick, and
     * removeCallbacksAndMessages(null) cancels any tick still waiting.
     */
    private val MSG_WHAT_START = 10010
    var order_id = ""
    /**
     * Suffix added after the countdown text. It is set only when order_state is "1" or "3"; for
     * any other state it keeps its last value, which is "" on a screen that has never loaded
     * either state.
     */
    var order_txe = ""
    /**
     * Seconds left in the countdown, parsed from header.last_time. mHandler lowers it by one on
     * each tick, and getSecond turns it into display fields.
     */
    private var allTime = 0
    private val mIntervalMillis = 1000

    /**
     * Runs on the main thread. Each tick reads allTime, writes the remaining time into
     * nofukuan_time, then posts itself again after mIntervalMillis, which forms a chain of single
     * delayed messages.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_WHAT_START) {
                if (allTime > 0) {
                    val second = getSecond()
                    // Reads data.order, which is already set because getData assigns data before
                    // it sends the first tick.
                    if (data.order.order_state == "1") {
                        order_txe = "自动关闭"
                    } else if (data.order.order_state == "3") {
                        order_txe = "自动收货"
                    }
                    when {
                        second.get(0) != "00" -> {
                            nofukuan_time.text =
                                "剩" + second.get(0) + "天" + second.get(1) + "小时" + second.get(2) + "分" + second.get(
                                    3
                                ) + "秒" + order_txe
                        }
                        second.get(1) != "00" -> {
                            nofukuan_time.text =
                                "剩" + second.get(1) + "小时" + second.get(2) + "分" + second.get(3) + "秒" + order_txe
                        }
                        second.get(2) != "00" -> {
                            nofukuan_time.text =
                                "剩" + second.get(2) + "分" + second.get(3) + "秒" + order_txe
                        }
                        second.get(3) != "00" -> {
                            nofukuan_time.text = "剩" + second.get(3) + "秒" + order_txe
                        }
                    }
                    // The decrement comes after the text is drawn, so the first tick shows the
                    // full last_time. The next tick is posted only while time remains.
                    allTime--
                    sendEmptyMessageDelayed(MSG_WHAT_START, mIntervalMillis.toLong())
                } else {
                    // When the time is used up, the chain stops and the order reloads. If the
                    // server still sends a positive last_time, getData starts a new countdown.
                    removeCallbacksAndMessages(null)
                    getData()
                }
            }
        }

    }


    override fun initView() {
        order_id = intent.getStringExtra("order_id").toString()
        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // initView from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // initItem resets the buttons to visible before the first response arrives. getData then
        // changes them based on the order's state.
        initItem()
        getData()
        initClick()
    }

    private fun initClick() {
        order_btn1.click {
            // The label was set in getData from the order's state, so this branch only means
            // something after a successful load.
            when (order_btn1.text) {
                "查看物流" -> {
                    // The "type" extra is "1" here, while the same label on order_btn2 sends "2".
                    // Both send the product image, quantity and order id.
                    startActivity<LogisticsActivity>(
                        "img" to data.goods.list_img,
                        "num" to data.order.buy_num,
                        "id" to order_id,
                        "type" to "1"
                    )

                }
                "拒绝取消" -> {
                    val dialog = SubMessageDialog("拒绝取消", object : SubMessageDialog.BtnClickListener {
                        override fun okBtn(content: String, dialog: SubMessageDialog) {
                            // Type "2" goes with the refuse-cancel label. The agree-cancel label
                            // on order_btn2 sends "1" to the same handel_cancel call.
                            handel_cancel(order_id, content, "2", dialog)
                        }
                    })
                    dialog.show(supportFragmentManager, "")
                }
            }
        }

        order_btn2.click {
            when (order_btn2.text) {
                "申请退款" -> {
                    // The dialog stays open until apply_refund succeeds, so the user can try again
                    // after a failure.
                    val dialog = SubMessageDialog("退款原因", object : SubMessageDialog.BtnClickListener {
                        override fun okBtn(content: String, dialog: SubMessageDialog) {
                            apply_refund(order_id, content, dialog)
                        }
                    })
                    dialog.show(supportFragmentManager, "")
                }
                "查看物流" -> {
                    startActivity<LogisticsActivity>(
                        "img" to data.goods.list_img,
                        "num" to data.order.buy_num,
                        "id" to order_id,
                        "type" to "2"
                    )
                }
                "填写物流" -> {
                    // Shown only when the refund branch of getData sets this label, that is
                    // refund_info.type "2" with r_state "2".
                    startActivity<WuLiuTuiHuoActivity>(
                        "id" to order_id
                    )
                }
                "取消订单" -> {
                    val dialog = SubMessageDialog("取消订单", object : SubMessageDialog.BtnClickListener {
                        override fun okBtn(content: String, dialog: SubMessageDialog) {
                            cancel_order(order_id, content, dialog)
                        }
                    })
                    dialog.show(supportFragmentManager, "")
                }
                "同意取消" -> {
                    val dialog = SubMessageDialog("同意取消", object : SubMessageDialog.BtnClickListener {
                        override fun okBtn(content: String, dialog: SubMessageDialog) {
                            handel_cancel(order_id, content, "1", dialog)
                        }
                    })
                    dialog.show(supportFragmentManager, "")
                }
            }
        }

        order_btn3.click {
            when (order_btn3.text) {
                "去支付" -> {
                    val listener = object : PayDialog.BtnClickListener {
                        override fun okBtn(payType: String, payDialog: PayDialog) {
                            // "yin" opens the H5 payment page. "ali" pays inside the dialog, whose
                            // outcome comes back through payResult; "wexin" reports through
                            // "pay_ok".
                            if (payType == "yin") {
                                startActivity<PayH5Activity>(
                                    "title" to "支付",
                                    "id" to order_id
                                )
                            } else if (payType == "ali") {
                                payDialog.pay(order_id)
                            } else if (payType == "wexin") {
                                payDialog.payWx(order_id)
                            }

                        }

                        override fun payResult(result: String, payDialog: PayDialog) {
                            // The code treats "9000" as success, which notifies other listeners
                            // and reloads, and "6001" as a user cancel. Every other code counts as
                            // a failure. The dialog is closed in all three cases before the toast
                            // appears.
                            val info = when (result) {
                                "9000" -> {
                                    EventBus.getDefault().post("REFRESHORDER")
                                    getData()
                                    payDialog.dismiss()
                                    "支付成功"

                                }
                                "6001" -> {
                                    payDialog.dismiss()
                                    "您取消了支付"
                                }
                                else -> {
                                    payDialog.dismiss()
                                    "支付失败"
                                }
                            }

                            ToastUtil.showToast(this@OrderDetailActivity, info)
                        }

                    }
                    // Builds the dialog with data.order.total_price so it can show the amount. The
                    // listener above handles the chosen method and the result.
                    val dialog = PayDialog(listener, this, data.order.total_price)
                    dialog.show(supportFragmentManager, "")
                }
                "确认收货" -> {
                    // Unlike the request-driven dialogs, this one closes right after the request
                    // starts and does not wait for its result.
                    val dialog = TuiChuDialog(object : TuiChuDialog.BtnClickListener {
                        override fun okBtn(dialog: TuiChuDialog) {
                            sure_take_goods(order_id)
                            dialog.dismiss()
                        }
                    }, "确认收货", "是否确认收货", null)
                    dialog.show(supportFragmentManager, "")
                }
                "提醒发货" -> {
                    // No request is made here. A background thread shows the blocking loader on
                    // the UI thread, waits 1.5 seconds, then hides it and shows the notice.
                    val remindThread = object : Thread() {
                        override fun run() {
                            super.run()
                            // 短暂显示加载，然后提示已通知商家
                            runOnUiThread { showLoading(LOADING_BLOCK_ALL) }
                            // Sleeps on this worker thread, not the main thread, so the screen
                            // keeps redrawing while the loader is up.
                            Thread.sleep(1500)
                            runOnUiThread {
                                hideLoading()
                                ToastUtil.showToast(this@OrderDetailActivity, "已通知商家尽快发货，请耐心等待")
                            }
                        }
                    }
                    remindThread.start()
                }
            }

        }
    }

    /**
     * Clears the screen to its fresh state and fills it from order_info. The button rules run in
     * three blocks in order: order_state, then cancel_state, then refund_state. A later block can
     * hide or relabel buttons that an earlier one set. Request errors hide the loader and show the
     * exception message.
     */
    fun getData() {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().order_info(order_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    // Any other code leaves the screen and data as they were and only shows the
                    // server message.
                    if (it.code == 200) {
                        data = it.data
                        val order = it.data.order
                        // A reload starts from the screen as a fresh open shows it: buttons back,
                        // no countdown. Clearing any pending tick here also means repeated reloads
                        // run a single countdown chain instead of several, each decrementing allTime.
                        initItem()
                        mHandler.removeCallbacksAndMessages(null)
                        nofukuan_time.visibility = View.GONE
                        title_tv.text = it.data.header.intro
                        // The empty-string check keeps parseInt away from an empty last_time. A
                        // value of zero or less starts no countdown, so nofukuan_time stays
                        // hidden.
                        if (it.data.header.last_time != "" && Integer.parseInt(it.data.header.last_time) > 0) {
                            allTime = Integer.parseInt(it.data.header.last_time)
                            mHandler.sendEmptyMessage(MSG_WHAT_START)
                        }


                        address_tv.text = order.take_address.a_name + "   " + order.take_address.a_tel
                        address_detail.text = order.take_address.a_province + " " + order.take_address.a_city +
                                " " + order.take_address.a_area + " " + order.take_address.a_address
                        /**
                         * 商品信息
                         */
                        ImageUtils.loadImage(this, it.data.goods.list_img, goods_img)
                        goods_name.text = it.data.goods.goods_name
                        // This second assignment replaces the one above, so the name always
                        // appears with the norms appended.
                        goods_name.text = it.data.goods.goods_name + "  " + it.data.goods.norms
                        integral_tv.text = "完成可获得" + it.data.goods.integral + "积分"
                        price_tv.text = it.data.goods.price

                        num_tv.text = it.data.order.buy_num
                        total_price.text = "￥" + it.data.order.total_price
                        single_postage.text = order.single_postage + "/件"

                        // The coupon row is shown only when the coupon has a name, and it is
                        // hidden again when a later load has none.
                        if (order.coupon.name == "") {
                            duihuanquan_parent.visibility = View.GONE
                        } else {
                            duihuanquan_parent.visibility = View.VISIBLE
                            coupon_name.text = order.coupon.name
                        }
                        user_explain.text = order.user_explain
                        order_num.text = "订单编号：" + order.order_num
                        // These time rows are switched on only when the server sends a value. This
                        // block never switches them off.
                        if (order.addtime != "") {
                            addtime.visibility = View.VISIBLE
                            addtime.text = "创建时间：" + order.addtime
                        }

                        if (order.pay_time != "") {
                            pay_time.visibility = View.VISIBLE
                            pay_time.text = "支付时间：" + order.pay_time
                        }
                        if (order.send_time != "") {
                            send_time.visibility = View.VISIBLE
                            send_time.text = "发货时间：" + order.send_time
                        }
                        if (order.take_time != "") {
                            take_time.visibility = View.VISIBLE
                            take_time.text = "收货时间：" + order.take_time
                        }
                        num_all.text = "共" + order.buy_num + "件商品 合计："
                        all_price.text = order.total_price

                        // Both strings are parsed as floats before YunSuanUtils.mul. With postage
                        // "5" and buy_num "3" it multiplies 5.0 by 3.0, and the result's toString
                        // goes into the label.
                        val mul = YunSuanUtils.mul(
                            it.data.goods.postage.toFloat(),
                            order.buy_num.toFloat()
                        ).toString()
                        all_postage.text = "(含运费¥" + mul + "）"
                        // State "1" is the only state that shows the countdown text and the pay
                        // and cancel labels. "9" and "4" hide all three buttons. States not listed
                        // keep initItem's three visible buttons with their labels from the layout
                        // or an earlier load.
                        when (it.data.order.order_state) {
                            "9" -> {
                                order_btn3.visibility = View.GONE
                                order_btn2.visibility = View.GONE
                                order_btn1.visibility = View.GONE
                            }
                            "1" -> {
                                nofukuan_time.visibility = View.VISIBLE
                                order_btn3.text = "去支付"
                                order_btn2.text = "取消订单"
                                // order_btn3 is marked selected while the other buttons are not.
                                // initItem clears the mark before each load.
                                order_btn3.isSelected = true
                                order_btn2.isSelected = false
                                order_btn1.visibility = View.GONE

                            }
                            "2" -> {
                                order_btn3.text = "提醒发货"
                                order_btn2.text = "申请退款"
                                order_btn3.isSelected = true
                                order_btn2.isSelected = false
                                order_btn1.visibility = View.GONE


                            }
                            "3" -> {
                                order_btn3.text = "确认收货"
                                order_btn2.text = "申请退款"
                                order_btn1.text = "查看物流"
                                order_btn3.isSelected = true
                                order_btn2.isSelected = false
                                order_btn1.isSelected = false
                            }
                            "4" -> {
                                order_btn3.visibility = View.GONE
                                order_btn2.visibility = View.GONE
                                order_btn1.visibility = View.GONE
                            }
                        }
                        /**
                         *取消
                         */
                        when (it.data.order.cancel_state) {
                            "2" -> {
                                // Cancel state "2" first hides every button. Only cancel_info.type
                                // "2" brings back order_btn1 and order_btn2, labeled refuse and
                                // agree, which order_btn1's and order_btn2's click handlers turn
                                // into handel_cancel types "2" and "1".
                                order_btn3.visibility = View.GONE
                                order_btn2.visibility = View.GONE
                                order_btn1.visibility = View.GONE
                                when (it.data.order.cancel_info.type) {
                                    "1" -> {
                                    }
                                    "2" -> {
                                        order_btn2.visibility = View.VISIBLE
                                        order_btn1.visibility = View.VISIBLE
                                        order_btn1.isSelected = false
                                        order_btn2.isSelected = false
                                        order_btn1.text = "拒绝取消"
                                        order_btn2.text = "同意取消"
                                    }
                                    "3" -> {
                                    }
                                }
                            }
                            "9" -> {
                                order_btn3.visibility = View.GONE
                                order_btn2.visibility = View.GONE
                                order_btn1.visibility = View.GONE
                            }
                        }
                        /**
                         *退款
                         */
                        when (it.data.order.refund_state) {
                            "2" -> {
                                // For refund_state "2", both refund types hide every button. Only
                                // type "2" with r_state "2" or "3" brings order_btn2 back, with
                                // the fill-logistics or view-logistics label.
                                when (it.data.order.refund_info.type) {
                                    "1" -> {
                                        order_btn3.visibility = View.GONE
                                        order_btn2.visibility = View.GONE
                                        order_btn1.visibility = View.GONE
                                        when (it.data.order.refund_info.r_state) {
                                            "1" -> {

                                            }
                                            "7" -> {

                                            }
                                            "8" -> {

                                            }
                                            "2" -> {

                                            }
                                        }
                                    }
                                    "2" -> {
                                        order_btn3.visibility = View.GONE
                                        order_btn2.visibility = View.GONE
                                        order_btn1.visibility = View.GONE
                                        when (it.data.order.refund_info.r_state) {
                                            "1" -> {
                                            }
                                            "2" -> {
                                                order_btn2.visibility = View.VISIBLE
                                                order_btn2.isSelected = false
                                                order_btn2.text = "填写物流"
                                            }
                                            "3" -> {
                                                order_btn2.visibility = View.VISIBLE
                                                order_btn2.isSelected = false
                                                order_btn2.text = "查看物流"
                                            }
                                            "5" -> {

                                            }
                                            "7" -> {

                                            }
                                            "8" -> {

                                            }
                                        }
                                    }
                                }
                            }
                            "9" -> {
                                order_btn3.visibility = View.GONE
                                order_btn2.visibility = View.GONE
                                order_btn1.visibility = View.GONE
                            }
                        }
                    } else {
                        // hideLoading is not called here. The loader is cleared by the completion
                        // Action that follows.
                        ToastUtil.showToast(this@OrderDetailActivity, it.msg)
                    }
                }, Consumer {
                    hideLoading()
                    ToastUtil.showToast(this@OrderDetailActivity, it.message)
                }, Action {
                    hideLoading()
                })
        )
    }

    /**
     * Runs from initView and before each loaded response is shown, so a button hidden by one
     * state comes back for the next.
     */
    private fun initItem() {
        order_btn3.isSelected = false
        order_btn2.isSelected = false
        order_btn1.isSelected = false
        order_btn3.visibility = View.VISIBLE
        order_btn2.visibility = View.VISIBLE
        order_btn1.visibility = View.VISIBLE
    }

    /**
     * Splits allTime into four strings: days, hours, minutes, seconds. Hours, minutes and seconds
     * are padded to two digits, and days with a count above 0 are not padded. For 90061 seconds:
     * minute 1501 and seconds 1, then hour 25 and minute 1, then day 1 and hour 1, which gives
     * ["1","01","01","01"].
     */
    fun getSecond(): ArrayList<String> {

        var second = ArrayList<String>()
        var day = 0
        var hour = 0
        var minute = 0
        var seconds = 0
        // Zero or negative time gives all "00". In mHandler this matches no display branch.
        if (allTime <= 0) {
            second.add("00")
            second.add("00")
            second.add("00")
            second.add("00")
            return second
        }
        // Values under 60 return early below with only the seconds slot filled. The hour and day
        // splits run once the previous unit reaches 60 or 24.
        if (allTime >= 60) {
            // allTime of 125 gives minute 2 and seconds 5. minute stays under 60, so hour and day
            // stay 0, and the result is ["00","00","02","05"].
            minute = allTime / 60
            seconds = allTime % 60
            if (minute >= 60) {
                hour = minute / 60
                minute %= 60
                if (hour >= 24) {
                    day = hour / 24
                    hour %= 24
                }
            }
        } else if (allTime in 10..60) {
            second.add("00")
            second.add("00")
            second.add("00")
            second.add(allTime.toString())
            return second
        } else if (allTime < 10) {
            second.add("00")
            second.add("00")
            second.add("00")
            // Single digits get a leading zero, so 5 becomes ["00","00","00","05"].
            second.add("0" + allTime.toString())
            return second
        }
        if (day > 0) {
            second.add(day.toString())
        } else {
            second.add("00")
        }

        if (hour < 10) {
            second.add("0" + hour.toString())
        } else {
            second.add(hour.toString())
        }

        if (minute >= 10) {
            second.add(minute.toString())
        } else {
            second.add("0" + minute.toString())
        }

        if (seconds < 10) {
            second.add("0" + seconds.toString())
        } else {
            second.add(seconds.toString())
        }

        return second
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending tick so the countdown does not run or reload against a destroyed
        // screen. Unregistering is guarded so it only happens when initView registered.
        mHandler.removeCallbacksAndMessages(null)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Sends the refund reason from the dialog. On code 200 it notifies other listeners, closes the
     * dialog and reloads, which replaces the buttons with the refund branch's. The server message
     * is shown in every case.
     */
    fun apply_refund(id: String, explain: String, dialog: SubMessageDialog) {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().apply_refund(id, explain)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    if (it.code == 200) {
                        EventBus.getDefault().post("REFRESHORDER")
                        dialog.dismiss()
                        getData()
                    }
                    ToastUtil.showToast(this@OrderDetailActivity, it.msg)
                }, Consumer {
                    hideLoading()
                    ToastUtil.showToast(this@OrderDetailActivity, it.message)
                }, Action {
                    hideLoading()
                })
        )
    }

    /**
     * type is "1" from the agree label and "2" from the refuse label. Success follows the same
     * notify, dismiss and reload steps as apply_refund.
     */
    fun handel_cancel(id: String, explain: String, type: String, dialog: SubMessageDialog) {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().handel_cancel(id, explain, type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    if (it.code == 200) {
                        EventBus.getDefault().post("REFRESHORDER")
                        dialog.dismiss()
                        getData()
                    }
                    ToastUtil.showToast(this@OrderDetailActivity, it.msg)
                }, Consumer {
                    hideLoading()
                    ToastUtil.showToast(this@OrderDetailActivity, it.message)
                }, Action {
                    hideLoading()
                })
        )
    }

    /**
     * Takes no dialog because the caller already closed it. On success it notifies and reloads,
     * and the toast shows the server message either way.
     */
    fun sure_take_goods(id: String) {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().sure_take_goods(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    if (it.code == 200) {
                        EventBus.getDefault().post("REFRESHORDER")
                        getData()

                    }
                    ToastUtil.showToast(this@OrderDetailActivity, it.msg)
                }, Consumer {
                    hideLoading()
                    ToastUtil.showToast(this@OrderDetailActivity, it.message)
                }, Action {
                    hideLoading()
                })
        )
    }

    /**
     * Runs on the main thread. Subscribes to every String posted on the default bus, including
     * this screen's own "REFRESHORDER". That event matches no branch here, so it does not start
     * another reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pointEvent(event: String) {
        when (event) {
            "pay_ok" -> {
                //支付成功
                EventBus.getDefault().post("REFRESHORDER")
                // Reached from the payment flows that report through the bus instead of payResult,
                // such as the "wexin" payment.
                getData()
            }
            "pay_cancle" -> {
                //支付取消
            }

        }
    }

    /**
     * Cancels with the reason from the dialog. The dialog closes only on code 200 and stays open
     * after a failure. A successful cancel reloads the order so the buttons follow the new state.
     */
    fun cancel_order(id: String, explain: String, dialog: SubMessageDialog) {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().cancel_order(id, explain)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    if (it.code == 200) {
                        EventBus.getDefault().post("REFRESHORDER")
                        dialog.dismiss()
                        getData()
                    }
                    ToastUtil.showToast(this@OrderDetailActivity, it.msg)
                }, Consumer {
                    hideLoading()
                    ToastUtil.showToast(this@OrderDetailActivity, it.message)
                }, Action {
                    hideLoading()
                })
        )
    }
}
