/*
 * Builds a centred 暂无数据 TextView; setPadding takes pixels, so the 150 top and bottom padding looks
 * smaller on denser screens.
 */
package com.quaranix.zhunong.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

object EmptyViewUtils {
    /**
     * 列表无数据时显示的View，每次新建，因为一个View只能有一个parent
     */
    fun getEmptyView(context: Context): View {
        val view = TextView(context)
        view.text = "暂无数据"
        view.gravity = Gravity.CENTER
        view.setPadding(0, 150, 0, 150)
        return view
    }
}
