// Replaces MagicIndicator 1.x's UIUtil: dp to px.
package net.lucode.hackware.magicindicator.buildins

import android.content.Context

object UIUtil {
    fun dip2px(context: Context, dpValue: Double): Int = (dpValue * context.resources.displayMetrics.density + 0.5).toInt()
}
