/*
 * Shows the flash layout, waits one second, then opens MainActivity from the timer's background
 * thread and calls finish() so this screen is not kept on the back stack.
 */
package com.quaranix.zhunong.page

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.store.PreferenceUtil
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.startActivity

class FlashActivity : BaseActivity() {
    override fun initView() {
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                if (PreferenceUtil.loadToken() == null || PreferenceUtil.loadToken() == ""){
                    startActivity<MainActivity>()
                }else{
                    startActivity<MainActivity>()
                }
                finish()
                // The single task is done: end the timer's thread.
                timer.cancel()
            }
        }
        // The delay is in milliseconds, so the task runs once, one second after initView.
        timer.schedule(task, 1000)

    }

    override fun getContentView(): Int {
        return R.layout.activity_flash
    }
}
