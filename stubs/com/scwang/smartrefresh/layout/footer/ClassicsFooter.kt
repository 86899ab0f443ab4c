// Replaces SmartRefreshLayout 1.1.x's ClassicsFooter: the 2.x ClassicsFooter, with setDrawableSize returning this type.
package com.scwang.smartrefresh.layout.footer

import android.content.Context

class ClassicsFooter(context: Context) : com.scwang.smart.refresh.footer.ClassicsFooter(context) {
    override fun setDrawableSize(size: Float): ClassicsFooter = apply { super.setDrawableSize(size) }
}
