/*
 * Shows the login entry screen: initView builds a BaseUIConfig for this activity and wires the
 * login view to open MessageLoginActivity, while getContentView supplies the layout.
 */
package com.quaranix.zhunong.page.login

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.config.BaseUIConfig
import com.quaranix.zhunong.utils.ext.click
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {

    private val TAG = LoginActivity::class.java.simpleName
    private var mPhoneNumberAuthHelper: PhoneNumberAuthHelper? = null
    private var mTokenResultListener: TokenResultListener? = null
    private var mUIConfig: BaseUIConfig? = null

    override fun initView() {
        mUIConfig = BaseUIConfig.init(this, mPhoneNumberAuthHelper)

        // Tapping login opens MessageLoginActivity with no extras, and this activity is not
        // finished, so it stays on the back stack.
        login.click {
            startActivity<MessageLoginActivity>()
        }
    }

    override fun getContentView(): Int {
        return R.layout.activity_login
    }


}
