/*
 * Holds the activity and optional auth helper for the one-key login page; instances come only from
 * init, which builds a new one on each call.
 */
package com.quaranix.zhunong.config

import android.app.Activity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/**
 * 一键登录授权页的界面配置
 */
class BaseUIConfig private constructor(val activity: Activity, val helper: PhoneNumberAuthHelper?) {

    companion object {
        fun init(activity: Activity, helper: PhoneNumberAuthHelper?): BaseUIConfig? {
            return BaseUIConfig(activity, helper)
        }
    }
}
