/*
 * Runs a login screen that takes a phone number and an image captcha code, requests an SMS
 * verification code, and passes both values to MessageLogActivity. initView creates a device value
 * for this launch, stores it in SPUtils, and uses it in both the captcha image URL and the
 * send_verify call. Watchers on the two fields show the clear button and select ok_btn, and a tap
 * on ok_btn calls getMsg only while it is selected. Both child screens are started with
 * RESULTCODE, and onActivityResult closes this screen when either returns RESULT_OK.
 */
package com.quaranix.zhunong.page.login

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_message_login.*
import org.jetbrains.anko.startActivityForResult

class MessageLoginActivity : BaseActivity() {
    /**
     * Request code shared by the MessageLogActivity and PwdLogionActivity launches;
     * onActivityResult checks for it.
     */
    private val RESULTCODE = 321
    private var deviceString = ""
    override fun getContentView() = R.layout.activity_message_login

    override fun initView() {
        // The value comes from the current time, so each creation of this screen gets a new one.
        // It must be set before the captcha URL is built and before getMsg runs.
        deviceString =  "decice"+ System.currentTimeMillis().toString()
        SPUtils.getInstance().put("deviceString",deviceString)
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (et_phone.text.trim().toString().length > 0) {
                    delete_btn.visibility = View.VISIBLE
                } else {
                    delete_btn.visibility = View.GONE
                }
                // Both lengths are measured after trimming: an 11-character phone with a
                // 4-character code selects ok_btn, while 11 and 3 do not.
                if (et_phone.text.trim().toString().length == 11 && code_et.text.trim().toString().length==4) {
                    ok_btn.isSelected = true
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }

        })
        // Repeats the phone watcher's check, so ok_btn is enabled whichever field is filled last.
        code_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                if (code_et.text.trim().toString().length==4) {
                    if (et_phone.text.trim().toString().length == 11 ){
                        ok_btn.isSelected = true
                    }

                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        delete_btn.click {
            et_phone.setText("")
        }
        // Math.random() is in [0,1), so this gives 0..998; for example, 0.5 gives 499. The number
        // only changes the v parameter of the image URL.
        var code = (Math.random() * 999).toInt()
        code_img.click {
            var code = (Math.random() * 999).toInt()
            ImageUtils.loadImage(this,APIServer.url("https://www.service.example/api/v1/getImgCode?app-key=APP_KEY_PLACEHOLDER&device=$deviceString&v=$code"),code_img)

        }
        ImageUtils.loadImage(this,APIServer.url("https://www.service.example/api/v1/getImgCode?app-key=APP_KEY_PLACEHOLDER&device=$deviceString&v=$code"),code_img)

        ok_btn.click {
            if (ok_btn.isSelected){
                getMsg()
            }
        }
        // A value of "1" hides the password-login entry, "2" shows it, and any other value keeps
        // the layout's visibility.
        if (SPUtils.getInstance().getString("hide_pwd") == "1"){
            pwd_logion.visibility = View.GONE
        }else if (SPUtils.getInstance().getString("hide_pwd")  == "2"){
            pwd_logion.visibility = View.VISIBLE
        }
        pwd_logion.click { startActivityForResult<PwdLogionActivity>(RESULTCODE) }
    }

    fun getMsg() {
        showLoading(LOADING_BLOCK_ALL)
        // subscribeOn moves the request onto the IO scheduler wherever it sits in the chain, and
        // results arrive on the main thread, so the callbacks can update views. The loader is
        // hidden in the error and completion callbacks, not in the success callback.
        compositeDisposable.add(
            APIServer.api().send_verify(et_phone.text.trim().toString(),code_et.text.trim().toString(),deviceString,"1")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({

                if (it.code == 200) {
                    ToastUtil.showToast(this, "验证码发送成功")
                    startActivityForResult<MessageLogActivity>(RESULTCODE, Pair("phone", et_phone.text.trim().toString()),
                        Pair("code", code_et.text.trim().toString()))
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a child that was cancelled, leaves this screen open.
        if (requestCode == RESULTCODE && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

}
