/*
 * Adds throttled click handling to any View: a tap runs its block only if at least the view's
 * delay has passed since the previous tap. The last tap time and the delay are kept in the view's
 * own tags, so each view throttles on its own. click and clickWithTrigger set the delay and then
 * install a listener that asks clickEnable first. clickLogin also requires a non-empty saved token
 * before running the block. Each of these calls replaces any listener already set on the view.
 */
package com.quaranix.zhunong.utils.ext

import android.view.View

import com.quaranix.zhunong.page.login.MessageLoginActivity
import com.quaranix.zhunong.store.PreferenceUtil
import com.quaranix.zhunong.utils.ToastUtil

import org.jetbrains.anko.startActivity

/**
 * Only stores the delay and installs no listener, so it matters only for a later listener that
 * checks clickEnable.
 */
fun <T : View> T.withTrigger(delay: Long = 600): T {
    triggerDelay = delay
    return this
}

/**
 * A null time keeps whatever delay the view already has, or the unset default of -1, which lets
 * every tap through.
 */
fun <T : View> T.click(time: Long? = 500, block: (T) -> Unit) {
    if (time != null) {
        triggerDelay = time
    }
    setOnClickListener {
        if (clickEnable()) {
            block(it as T)
        }
    }
}

fun <T : View> T.clickLogin(time: Long? = 500, content: String? = "", block: (T) -> Unit) {
    if (time != null) {
        triggerDelay = time
    }
    setOnClickListener {
        if (clickEnable()) {
            // A null token and an empty token both count as logged out.
            if (PreferenceUtil.loadToken() != null && PreferenceUtil.loadToken() != "") {
                block(it as T)
            } else {
                // A custom message is only toasted; the login screen opens only when no message is
                // given.
                if (content != null && content != "") {
                    ToastUtil.showToast(it.context, content)
                } else {
                    ToastUtil.showToast(it.context, "请登录！！！")
                    context?.startActivity<MessageLoginActivity>()
                }

            }
        }
    }
}

fun <T : View> T.clickWithTrigger(time: Long = 600, block: (T) -> Unit) {
    triggerDelay = time
    setOnClickListener {
        if (clickEnable()) {
            block(it as T)
        }
    }
}

private var <T : View> T.triggerLastTime: Long
    get() = if (getTag(1123460103) != null) getTag(1123460103) as Long else 0
    set(value) {
        setTag(1123460103, value)
    }
private var <T : View> T.triggerDelay: Long
    get() = if (getTag(1123461123) != null) getTag(1123461123) as Long else -1
    set(value) {
        setTag(1123461123, value)
    }
/**
 * The last time is updated even when a tap is rejected, so taps that keep coming faster than the
 * delay stay blocked. With a delay of 500, taps at 0, 300 and 700 ms give pass, reject, reject,
 * because 700 - 300 = 400 < 500.
 */
private fun <T : View> T.clickEnable(): Boolean {
    var flag = false
    val currentClickTime = System.currentTimeMillis()
    if (currentClickTime - triggerLastTime >= triggerDelay) {
        flag = true
    }
    triggerLastTime = currentClickTime
    return flag
}
