// Replaces the zguop banner's Indicator: the view the Banner shows over its pages; it follows the pager through the page callbacks.
package com.to.aboomy.banner

import android.view.View
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager

interface Indicator : ViewPager.OnPageChangeListener {
    fun initIndicatorCount(pagerCount: Int)

    fun getView(): View

    /** Where the view goes inside the Banner; null puts it at the bottom centre. */
    fun getParams(): RelativeLayout.LayoutParams?

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
