/*
 * Runs the second step of a phone login, where the user enters the SMS code sent to the intent's
 * phone number, ticks the agreement box and submits. A background thread counts the shared time
 * field down once per second and updates the resend label on the UI thread. Resending through
 * getMsg is only allowed once time reaches 0, and a successful send resets time and starts a new
 * countdown. logionMsg and getMsg call APIServer on the io scheduler, handle replies on the main
 * thread and keep their subscriptions in compositeDisposable.
 */
package com.quaranix.zhunong.page.login

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.page.home.message.XiTongTZH5Activity
import com.quaranix.zhunong.store.PreferenceUtil
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import com.quaranix.zhunong.view.VerifyCodeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.concurrent.thread
import kotlinx.android.synthetic.main.activity_message_log.*
import org.greenrobot.eventbus.EventBus

class MessageLogActivity : BaseActivity() {

    @Volatile var time: Int = 180


    override fun initView() {

        // The phone extra is shown and used for login, while the code extra is only passed back to
        // send_verify on a resend.
        var phoneNum = intent.getStringExtra("phone")
        var code = intent.getStringExtra("code")

        phone_tv.text = "验证码已发送至" + phoneNum

        verify_code_view.inputCompleteListener = object : VerifyCodeView.InputCompleteListener {
            override fun invalidContent() {

            }

            // Marks the confirm button as ready once the code view reports a full entry, and
            // ok_btn's handler ignores taps until then.
            override fun inputComplete() {
                ok_btn.isSelected = true
            }
        }

        ok_btn.click {
            if (ok_btn.isSelected) {
                // check_img is toggled by checkImg, and while it is unticked the login request is
                // never sent.
                if (!check_img.isSelected) {
                    ToastUtil.showToast(this, "同意商城协议才能登录")
                    return@click
                }
                logionMsg(phoneNum)
            }
        }
        // Countdown before the code can be requested again
        thread {
            runOnUiThread {
                getCode.text = "重新获取验证码（${time}S）"
            }
            // With time at 180, the label reads 180S, then 179S a second later, and after 180
            // ticks the loop ends and the label switches to the plain resend text.
            while (time > 0) {
                Thread.sleep(1000)
                time--
                runOnUiThread {
                    getCode.text = "重新获取验证码（${time}S）"

                    if (time == 0) {
                        getCode.text = "重新获取"
                    }
                }
            }
        }

        getCode.click {
            // Taps are ignored while a countdown is still running.
            if (time <= 0) {
                getMsg(code.toString(), phoneNum.toString())
            }
        }

        initTXT()
    }

    private fun initTXT() {
        val text = text_xieyi.text
        val spannableStringBuilder = SpannableStringBuilder(text)
        // The spans cover end-exclusive offsets 5–13, 13–21 and 21–27 of the layout's text, so
        // they must change if that text changes. setSpan throws if the text is shorter than 27
        // characters.
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                XiTongTZH5Activity.open(
                    this@MessageLogActivity,
                    "用户服务协议",
                    null,
                    SPUtils.getInstance().getString(SpConfig.FUWUXIEYI)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#3aad62")
                ds.isUnderlineText = false
            }
        }, 5, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                XiTongTZH5Activity.open(
                    this@MessageLogActivity,
                    "用户隐私协议",
                    null,
                    SPUtils.getInstance().getString(SpConfig.YSXIEYI)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#3aad62")
                ds.isUnderlineText = false
            }
        }, 13, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                XiTongTZH5Activity.open(
                    this@MessageLogActivity,
                    "用户须知",
                    null,
                    SPUtils.getInstance().getString(SpConfig.SHOUHUOXIEYI)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#3aad62")
                ds.isUnderlineText = false
            }
        }, 21, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // LinkMovementMethod lets the ClickableSpans receive taps, and the fully transparent
        // highlight color hides the tap highlight.
        text_xieyi.movementMethod = LinkMovementMethod.getInstance()
        text_xieyi.text = spannableStringBuilder
        text_xieyi.highlightColor = Color.parseColor("#00000000")
    }

    /**
     * Sends the phone number, the entered code and the stored device string. On code 200 it saves
     * the token, sign and uid, posts refresh_data on EventBus, returns RESULT_OK and finishes. Any
     * other code shows the server message and keeps the screen open.
     */
    fun logionMsg(phoneNum: String?) {
        val deviceString = SPUtils.getInstance().getString("deviceString")
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().verify_login(
                phoneNum.toString(),
                verify_code_view.editContent,
                deviceString,
                "1"
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.code == 200) {
                        PreferenceUtil.saveToken(it.data?.token.toString())
                        PreferenceUtil.saveSign(it.data?.sign.toString())
                        PreferenceUtil.saveUid(it.data?.user?.uid.toString())
                        EventBus.getDefault().post("refresh_data")
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        ToastUtil.showToast(this, it.msg)
                    }
                }, {
                    // The loading overlay is hidden here on error and in the completion callback
                    // otherwise.
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }

    /**
     * Asks the server to resend the code. On code 200 it resets time to 180 and starts a countdown
     * thread like the one in initView, and otherwise it shows the server message. It is only
     * reached once the earlier countdown loop has ended.
     */
    fun getMsg(code: String, phone: String) {

        val deviceString = SPUtils.getInstance().getString("deviceString")
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().send_verify(phone, code, deviceString,"1")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.code == 200) {
                        ToastUtil.showToast(this, "验证码发送成功")
                        time = 180

                        thread {
                            runOnUiThread {
                                getCode.text = "重新获取验证码（${time}S）"
                            }
                            while (time > 0) {
                                Thread.sleep(1000)
                                time--
                                runOnUiThread {
                                    getCode.text = "重新获取验证码（${time}S）"

                                    if (time == 0) {
                                        getCode.text = "重新获取"
                                    }
                                }
                            }
                        }

                    } else {
                        ToastUtil.showToast(this, it.msg)
                    }
                }, {
                    hideLoading()
                    ToastUtil.showToast(this, it.message)
                }, {
                    hideLoading()
                })
        )
    }

    /**
     * Flips the agreement state that ok_btn's handler checks before logging in.
     */
    fun checkImg(view: View) {
        check_img.isSelected = !check_img.isSelected
    }

    override fun getContentView(): Int {
        return R.layout.activity_message_log
    }

    override fun onDestroy() {
        super.onDestroy()
        // The countdown threads run while time > 0, so this ends them with the screen.
        time = 0
    }
}
