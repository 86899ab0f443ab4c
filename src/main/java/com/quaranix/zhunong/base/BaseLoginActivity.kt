/*
 * Adds a login check after the base setup: when the saved token is null or empty, it launches
 * MessageLoginActivity over this screen.
 */
package com.quaranix.zhunong.base

import android.os.Bundle
import com.quaranix.zhunong.page.login.MessageLoginActivity
import com.quaranix.zhunong.store.PreferenceUtil
import org.jetbrains.anko.startActivity

/**
 * 需要登录的Activity基类
 */
abstract class BaseLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 没有token，跳转到登录页面
        if (PreferenceUtil.loadToken()==null || PreferenceUtil.loadToken()==""){
            startActivity<MessageLoginActivity>()
        }
    }
}
