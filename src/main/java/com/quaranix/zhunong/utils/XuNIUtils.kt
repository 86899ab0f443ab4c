/*
 * Measures bottom system bars in pixels by comparing the display's real height with the height the
 * app may use.
 */
package com.quaranix.zhunong.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * 虚拟导航栏
 */
object XuNIUtils {

    /**
     * 虚拟导航栏高度：屏幕真实高度减去可用高度，没有时为0
     */
    fun getVirtualBarHeight(context: Context): Int {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val real = DisplayMetrics()
        display.getRealMetrics(real)
        val usable = DisplayMetrics()
        display.getMetrics(usable)
        // getMetrics leaves out system decoration, so the difference is the navigation bar.
        // Without such a bar both heights match and the result is 0.
        return real.heightPixels - usable.heightPixels
    }

    /**
     * Activity窗口底部已经让出的高度（窗口可见区域下面到屏幕底部）
     */
    fun getBarHeight(activity: Activity): Int {
        val real = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(real)
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        // The visible frame also shrinks for the soft keyboard, so while the keyboard is up the
        // result includes its height.
        return real.heightPixels - rect.bottom
    }
}
