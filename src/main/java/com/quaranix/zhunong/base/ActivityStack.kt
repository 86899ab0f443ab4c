/*
 * Tracks live activities in one process-wide stack held by screenManager, so callers can close
 * every open instance of chosen activity classes at once.
 */
package com.quaranix.zhunong.base

import android.app.Activity
import java.util.Stack

/**
 * 保存所有存活的Activity，BaseActivity在onCreate入栈、onDestroy出栈。
 */
object ActivityStack {

    val screenManager = ScreenManager()

    class ScreenManager {
        private val activityStack = Stack<Activity>()

        fun pushActivity(activity: Activity) {
            activityStack.add(activity)
        }

        fun popActivity(activity: Activity) {
            activityStack.remove(activity)
        }

        /**
         * 关闭指定类的Activity，返回关闭的个数
         */
        fun finishActivity(acts: List<Class<out Activity>>): Int {
            // Matches the exact runtime class, so subclasses of a listed class stay open.
            val finish = activityStack.filter { acts.contains(it.javaClass) }
            finish.forEach { it.finish() }
            return finish.size
        }
    }
}
