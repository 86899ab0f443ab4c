// Replaces SmartRefreshLayout 1.1.x's api: RefreshLayout (the 2.x one under its 1.x name) and the default header/footer creators.
package com.scwang.smartrefresh.layout.api

import android.content.Context
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader

interface RefreshLayout : com.scwang.smart.refresh.layout.api.RefreshLayout

interface DefaultRefreshHeaderCreator {
    fun createRefreshHeader(context: Context, layout: RefreshLayout): RefreshHeader
}

interface DefaultRefreshFooterCreator {
    fun createRefreshFooter(context: Context, layout: RefreshLayout): RefreshFooter
}
