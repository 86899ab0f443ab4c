// Replaces SmartRefreshLayout 1.1.x's layout: the 2.x SmartRefreshLayout, with the 1.x listeners and default creators adapted to it.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout as SmartRefreshLayout2
import com.scwang.smart.refresh.layout.api.RefreshLayout as RefreshLayout2
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener as OnRefreshLoadMoreListener2

open class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SmartRefreshLayout2(context, attrs), RefreshLayout {

    fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout = apply {
        super.setOnRefreshListener { listener.onRefresh(this) }
    }

    /**
     * Only these two 1.x listener setters are adapted; the library's 1.x
     * setOnLoadMoreListener(OnLoadMoreListener) has no 1.x-typed counterpart here.
     */
    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener): RefreshLayout = apply {
        super.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener2 {
            override fun onRefresh(refreshLayout: RefreshLayout2) = listener.onRefresh(this@SmartRefreshLayout)
            override fun onLoadMore(refreshLayout: RefreshLayout2) = listener.onLoadMore(this@SmartRefreshLayout)
        })
    }

    companion object {
        // 2.x calls the creators with the layout itself, which is this 1.x layout.
        fun setDefaultRefreshHeaderCreator(creator: DefaultRefreshHeaderCreator) =
            SmartRefreshLayout2.setDefaultRefreshHeaderCreator { context, layout -> creator.createRefreshHeader(context, layout as RefreshLayout) }

        fun setDefaultRefreshFooterCreator(creator: DefaultRefreshFooterCreator) =
            SmartRefreshLayout2.setDefaultRefreshFooterCreator { context, layout -> creator.createRefreshFooter(context, layout as RefreshLayout) }
    }
}
