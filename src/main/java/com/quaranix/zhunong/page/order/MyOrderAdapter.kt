/*
 * Supplies the order pages to a ViewPager: page i is BaseOrderFragment.newInstance(i) and its tab
 * title is the string resource at TAB_TITLES[i], so the array's length sets the page count.
 */
package com.quaranix.zhunong.page.order

import android.content.Context
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.quaranix.zhunong.R

/**
 * The fragment manager must not be null; the !! throws before the adapter is built.
 */
class MyOrderAdapter(private val mContext: Context, fm: FragmentManager?) :
    FragmentPagerAdapter(fm!!) {

    override fun getItem(position: Int): Fragment {
        return BaseOrderFragment.newInstance(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mContext.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return TAB_TITLES.size
    }

    // Pages are kept alive instead of being destroyed
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {}

    companion object {
        /**
         * The order here fixes both the tab order and the index passed to each fragment.
         */
        @StringRes
        private val TAB_TITLES = intArrayOf(
            R.string.order_text1,
            R.string.order_text2,
            R.string.order_text3,
            R.string.order_text4, R.string.order_text5
        )
    }
}
