// Replaces ConvenientBanner 2.1.x (non-generic here): pages of app-made holders in a horizontal RecyclerView that snaps page by page.
package com.bigkoo.convenientbanner

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener

class ConvenientBanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    private val pager = RecyclerView(context)
    private val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val indicator = LinearLayout(context)
    private var datas: List<*> = emptyList<Any>()
    private var indicatorIds: IntArray? = null
    private var listener: OnPageChangeListener? = null
    private var current = 0

    init {
        pager.layoutManager = manager
        PagerSnapHelper().attachToRecyclerView(pager)
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_BOTTOM); addRule(CENTER_HORIZONTAL); bottomMargin = (10 * resources.displayMetrics.density).toInt()
        })
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                listener?.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) pageShown(manager.findFirstCompletelyVisibleItemPosition())
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                listener?.onScrolled(recyclerView, dx, dy)
            }
        })
    }

    fun setPages(creator: CBViewHolderCreator, datas: List<*>): ConvenientBanner {
        this.datas = datas
        current = 0
        pager.adapter = PageAdapter(creator)
        updateIndicator()
        return this
    }

    /** [0] is the dot of the other pages, [1] the dot of the page shown. */
    fun setPageIndicator(ids: IntArray): ConvenientBanner {
        indicatorIds = ids
        updateIndicator()
        return this
    }

    fun setOnPageChangeListener(listener: OnPageChangeListener): ConvenientBanner {
        this.listener = listener
        return this
    }

    fun setCurrentItem(position: Int, smoothScroll: Boolean) {
        if (smoothScroll) {
            pager.smoothScrollToPosition(position)
        } else {
            pager.scrollToPosition(position)
            pageShown(position)
        }
    }

    private fun pageShown(position: Int) {
        if (position !in datas.indices || position == current) return
        current = position
        updateIndicator()
        listener?.onPageSelected(position)
    }

    private fun updateIndicator() {
        indicator.removeAllViews()
        val ids = indicatorIds ?: return
        val gap = (4 * resources.displayMetrics.density).toInt()
        for (i in datas.indices) {
            indicator.addView(ImageView(context).apply {
                setPadding(gap, 0, gap, 0)
                setImageResource(if (i == current) ids[1] else ids[0])
            })
        }
    }

    private inner class PageAdapter(private val creator: CBViewHolderCreator) : RecyclerView.Adapter<Holder<*>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<*> {
            val view = LayoutInflater.from(parent.context).inflate(creator.getLayoutId(), parent, false)
            return creator.createHolder(view).also { it.initView(view) }
        }

        /**
         * The count is the data size, so swiping stops at the first and last pages; the library's
         * banner loops round from the last page to the first by default.
         */
        override fun getItemCount() = datas.size

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: Holder<*>, position: Int) = (holder as Holder<Any?>).updateUI(datas[position])
    }
}
