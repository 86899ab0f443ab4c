// Replaces the zguop banner's Banner (com.to.aboomy.banner): a ViewPager of pages made by a HolderCreator, with an Indicator and page clicks.
package com.to.aboomy.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    fun interface OnPageClickListener {
        fun onPageClick(view: View, position: Int)
    }

    private val pager = ViewPager(context)
    private var indicator: Indicator? = null
    private var holderCreator: HolderCreator? = null
    private var clickListener: OnPageClickListener? = null

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setIndicator(indicator: Indicator): Banner {
        this.indicator?.let { removeView(it.getView()); pager.removeOnPageChangeListener(it) }
        this.indicator = indicator
        val params = indicator.getParams() ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_BOTTOM); addRule(CENTER_HORIZONTAL)
        }
        addView(indicator.getView(), params)
        pager.addOnPageChangeListener(indicator)
        return this
    }

    fun setHolderCreator(creator: HolderCreator): Banner = apply { holderCreator = creator }

    fun setOnPageClickListener(listener: OnPageClickListener): Banner = apply { clickListener = listener }

    fun setPages(pages: List<*>): Banner {
        // A plain adapter over pages.size items: pages here neither loop nor turn by themselves,
        // unlike the library's Banner, which by default loops and auto-plays.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size

            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = holderCreator!!.createView(container.context, position, pages[position])
                view.setOnClickListener { clickListener?.onPageClick(it, position) }
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        indicator?.initIndicatorCount(pages.size)
        return this
    }
}
