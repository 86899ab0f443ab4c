// Replaces SmartRefreshHeader 1.1.x's MaterialHeader: a round spinner header in the layout's first primary color.
package com.scwang.smartrefresh.header

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/**
 * Lacks the library header's (Context, AttributeSet) constructor, so XML cannot inflate it.
 */
class MaterialHeader(context: Context) : SimpleComponent(context, null, 0), RefreshHeader {
    private val spinner = ProgressBar(context)

    init {
        val size = (36 * resources.displayMetrics.density).toInt()
        addView(spinner, RelativeLayout.LayoutParams(size, size).apply { addRule(CENTER_IN_PARENT) })
    }

    override fun setPrimaryColors(vararg colors: Int) {
        colors.firstOrNull()?.let { spinner.indeterminateTintList = ColorStateList.valueOf(it) }
    }
}
