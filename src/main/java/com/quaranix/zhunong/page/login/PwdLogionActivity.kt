/*
 * Handles password login. ok_btn checks the phone, the password and the agreement checkbox in
 * turn, shows a toast for the first failure, and calls pwdLog only when all pass. initTXT turns
 * three fixed character ranges of text_xieyi into links, each opening an agreement page whose URL
 * is read from SPUtils. On a 200 response, pwdLog saves token, sign and uid through
 * PreferenceUtil, posts a refresh_data event, sets RESULT_OK and finishes, which also lets
 * MessageLoginActivity close.
 */
package com.quaranix.zhunong.page.login

import android.app.Activity
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_pwd_logion.*
import org.greenrobot.eventbus.EventBus

class PwdLogionActivity : BaseActivity() {
    override fun getContentView() = R.layout.activity_pwd_logion

    override fun initView() {
        ok_btn.click {
            // The checks run in this order: empty phone, phone not 11 characters, empty password,
            // checkbox not selected. Because of trimming, a phone of only spaces counts as empty.
            if (et_phone.text.trim().toString() == "") {
                ToastUtil.showToast(this, "手机号不能为空!!")
            } else if (et_phone.text.trim().toString().length != 11) {
                ToastUtil.showToast(this, "手机号格式不正确")
            } else if (et_pwd.text.trim().toString() == "") {
                ToastUtil.showToast(this, "密码不能为空!!")
            } else if (!check_img.isSelected) {
                ToastUtil.showToast(this, "请阅读并同意我司相关协议")
            } else {
                pwdLog()
            }

        }
        initTXT()
    }

    private fun initTXT() {
        // The span ranges below are fixed offsets into the layout's text. That text must be at
        // least 27 characters long or setSpan throws IndexOutOfBoundsException, and any change to
        // its wording needs these offsets moved.
        var html = text_xieyi.text
        val spannable = SpannableStringBuilder(html)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                XiTongTZH5Activity
                    .open(  this@PwdLogionActivity, "用户服务协议", null,
                    SPUtils.getInstance().getString(SpConfig.FUWUXIEYI))
            }

            // Draws the link in blue with no underline; all three spans use this same style.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLUE
                ds.isUnderlineText = false
            }
        }, 5, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The ranges 5–13, 13–21 and 21–27 touch but do not overlap. SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps each span from growing when text is inserted at its edges.
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                XiTongTZH5Activity.open(
                    this@PwdLogionActivity, "用户隐私协议", null,
                    SPUtils.getInstance().getString(SpConfig.YSXIEYI)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLUE
                ds.isUnderlineText = false
            }
        }, 13, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                XiTongTZH5Activity.open(
                    this@PwdLogionActivity, "用户须知", null,
                    SPUtils.getInstance().getString(SpConfig.SHOUHUOXIEYI)
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.BLUE
                ds.isUnderlineText = false
            }
        }, 21, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, the ClickableSpans would not receive taps.
        text_xieyi.setMovementMethod(LinkMovementMethod.getInstance());       //设置超链接可以打开网页
        text_xieyi.text = spannable
        // A fully transparent highlight hides the colour that would otherwise show while a link is
        // pressed.
        text_xieyi.setHighlightColor(Color.parseColor("#00000000"))
    }

    fun pwdLog() {
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(
            APIServer.api().pwd_login(et_phone.text.trim().toString(),et_pwd.text.trim().toString(),"deviceId","1")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({

                    if (it.code == 200) {
                        // If data or any of these fields is null, Kotlin's toString stores the
                        // text "null".
                        PreferenceUtil.saveToken(it.data?.token.toString())
                        PreferenceUtil.saveSign(it.data?.sign.toString())
                        PreferenceUtil.saveUid(it.data?.user?.uid.toString())
                        EventBus.getDefault().post("refresh_data")
                        // MessageLoginActivity checks for this RESULT_OK and finishes itself as
                        // well.
                        setResult(Activity.RESULT_OK)
                        finish()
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
     * Flips the selection state that ok_btn's click handler requires before it allows login.
     */
    fun checkImg(view: View){
        check_img.isSelected = !check_img.isSelected
    }
}
