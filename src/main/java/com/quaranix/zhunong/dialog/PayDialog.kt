/*
 * A bottom-anchored payment sheet that shows an amount, lets the user pick one of three payment
 * options, and passes the pick to a BtnClickListener as a type string. The host then calls pay or
 * payWx. pay fetches an Alipay order string and runs it through PayTask on a worker thread, and
 * the result returns through mHandler to listener.payResult. payWx fetches WeChat parameters and
 * sends a PayReq through msgApi. Both requests live in compositeDisposable, which a user cancel
 * clears.
 */
package com.quaranix.zhunong.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.BaseData
import com.quaranix.zhunong.base.BaseDialog
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.quaranix.zhunong.wxapi.WechatPayParams
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PayDialog: BaseDialog {
    /**
     * Holds both server requests so onCancel can drop whichever is still running; clear keeps the
     * container usable, so later calls can still add to it.
     */
    protected val compositeDisposable = CompositeDisposable()
    private lateinit var listener: BtnClickListener
    private lateinit var activity: BaseActivity
    private lateinit var money: String
    lateinit var msgApi: IWXAPI


    /**
     * This constructor leaves listener, activity and money unset, and initView, onStart and the
     * payment paths all read them, so the dialog needs the three-argument form.
     */
    constructor() : super() {

    }

    constructor(listener: BtnClickListener, activity: BaseActivity, money: String) : this() {
        this.listener = listener
        this.activity = activity
        this.money = money
    }

    override fun onStart() {
        super.onStart()
        // This is recreated on every onStart; payWx reaches wxPayUtil with this field, so it must
        // not run before the dialog has started.
        msgApi = WXAPIFactory.createWXAPI(context, null)

        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setDimAmount(0.4f)
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val params = window?.attributes
        params?.gravity = Gravity.BOTTOM
        // The window is exactly the screen width from the activity's display metrics.
        params?.width = displayMetrics.widthPixels
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

    override fun getContentView(): Int =R.layout.dialog_pay_layout

    override fun initView() {
        super.initView()
        val view = requireView()
        // Alipay starts selected, and each row click below clears all three marks before setting
        // its own, so exactly one is set and ok_btn always reports a type.
        view.findViewById<ImageView>(R.id.zfbcheck).setSelected(true)
        view.findViewById<TextView>(R.id.moneyt).setText("￥" + money)
        view.findViewById<ImageView>(R.id.delete).click {
            dialog?.cancel()
        }
        view.findViewById<TextView>(R.id.ok_btn).click {
            if (view.findViewById<ImageView>(R.id.yuecheck).isSelected) {
                // The listener receives the strings "yin", "ali" and "wexin" exactly as written
                // here.
                listener.okBtn("yin", this)
            } else if (view.findViewById<ImageView>(R.id.zfbcheck).isSelected) {
                listener.okBtn("ali", this)
            }else if (view.findViewById<ImageView>(R.id.weix_check).isSelected) {
                listener.okBtn("wexin", this)
            }
        }


        view.findViewById<LinearLayout>(R.id.yueP).click {
            clearckeck()
            view.findViewById<ImageView>(R.id.yuecheck).setSelected(true)
        }
        view.findViewById<LinearLayout>(R.id.zfbP).click {
            clearckeck()
            view.findViewById<ImageView>(R.id.zfbcheck).setSelected(true)
        }
        view.findViewById<LinearLayout>(R.id.weix_p).click {
            clearckeck()
            view.findViewById<ImageView>(R.id.weix_check).setSelected(true)
        }
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread, and its result
     * is posted to mHandler instead of being handled here.
     */
    fun toAlipay(orderInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = 111
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * This is built with the no-argument Handler constructor while the dialog is constructed, so
     * messages are handled on the looper of the thread that creates the dialog.
     */
    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // msg.what is not checked. The payV2 result is written back to JSON and read into
            // PayResult, and only resultStatus goes to the listener, unchanged.
            val bean = Gson().fromJson<PayResult>(
                Gson().toJson(msg.obj), PayResult::class.java
            )
            listener.payResult(bean.resultStatus, this@PayDialog)
        }
    }


    private fun clearckeck() {
        val view = requireView()
        view.findViewById<ImageView>(R.id.yuecheck).setSelected(false)
        view.findViewById<ImageView>(R.id.zfbcheck).setSelected(false)
        view.findViewById<ImageView>(R.id.weix_check).setSelected(false)
    }

    interface BtnClickListener {
        fun okBtn(payType: String, payDialog: PayDialog)
        fun payResult(result: String, payDialog: PayDialog)
    }

    /**
     * The field names match the keys of the Alipay result map, which is how the Gson round trip in
     * mHandler fills them.
     */
    data class PayResult(val memo: String,
        val result: String,
        val resultStatus: String
    )

    /**
     * This follows the same flow as pay but passes "4" as the second argument. On code 200 the
     * data is converted through JSON to WechatPayParams and sent to WeChat. A non-200 code only
     * shows result.msg.
     */
    fun payWx(id: String) {
        showLoading()
        compositeDisposable.add(
            APIServer.api().pay(id,"4").observeOn(
                AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(
                    { result: BaseData ->
                        if (result.code == 200) {
                            val wxPayParams: WechatPayParams = Gson().fromJson(
                                Gson().toJson(result.data),
                                WechatPayParams::class.java
                            )
                            wxPayUtil(msgApi,wxPayParams)

                        } else {
                            ToastUtil.showToast(context, result.msg)
                        }
                    },
                    {
                        hideLoading()
                        ToastUtil.showToast(
                            context,
                            it.message
                        )
                    },
                    {
                        hideLoading()
                    }
                )
        )
    }

    fun pay(id: String) {
        showLoading()
        compositeDisposable.add(
            APIServer.api().pay(id,"3").observeOn(
                AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(
                    { result: BaseData ->
                        if (result.code == 200) {
                            // data is passed as its toString form, which payV2 takes as the order
                            // string; loading hides on completion even while the payment thread is
                            // still running.
                            toAlipay(result.data.toString())
                        } else {
                            ToastUtil.showToast(context, result.msg)
                        }
                    },
                    {
                        hideLoading()
                        ToastUtil.showToast(
                            context,
                            it.message
                        )
                    },
                    {
                        hideLoading()
                    }
                )
        )
    }

    /**
     * The dialog closes right after sendReq, whose return value is ignored, so no WeChat outcome
     * reaches the listener from here.
     */
    fun wxPayUtil(msgApi: IWXAPI, mWxPayParams: WechatPayParams) {
        msgApi.registerApp(mWxPayParams.appid)
        val request = PayReq()   //调起微信的实体类
        request.appId = mWxPayParams.appid   //appid
        request.partnerId = mWxPayParams.partnerid    //商户ID
        request.prepayId = mWxPayParams.prepayid  //预支付交易会话Id
        request.nonceStr = mWxPayParams.noncestr  //随机字符串
        request.timeStamp = mWxPayParams.timestamp   //时间戳
        request.packageValue = "Sign=WXPay"  //扩展字段，固定值
        request.sign = mWxPayParams.sign   //签名
        msgApi.sendReq(request)
        dismiss()
    }

    /**
     * Closed by the user (close icon or back): a request still out is dropped, and its loading with
     * it. A host that dismisses the dialog itself may still run pay or payWx on it afterwards.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        compositeDisposable.clear()
        hideLoading()
    }
}
