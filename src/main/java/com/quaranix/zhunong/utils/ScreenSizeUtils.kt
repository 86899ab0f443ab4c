/*
 * Each getInstance call builds a new object that reads the current display metrics once. The
 * stored values do not follow a later rotation or resize.
 */
package com.quaranix.zhunong.utils

import android.content.Context

/**
 * 屏幕宽高（px）
 */
class ScreenSizeUtils private constructor(context: Context) {

    val screenWidth: Int
    val screenHeight: Int

    init {
        val dm = context.resources.displayMetrics
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
    }

    companion object {
        fun getInstance(context: Context) = ScreenSizeUtils(context)
    }
}
