/*
 * Supplies the two pages of this pager: each page is a BaseOrderFragment built with a type code,
 * and its tab title comes from a string resource.
 */
package com.quaranix.zhunong.page.order.shouhou

import android.content.Context

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.quaranix.zhunong.R
import com.quaranix.zhunong.page.order.BaseOrderFragment

class ShouHouAdapter(private val mContext: Context, fm: FragmentManager?) :
    FragmentPagerAdapter(fm!!) {

    /**
     * Page 0 gets code 10 and page 1 gets code 11; any other index also gets 10.
     */
    override fun getItem(position: Int): Fragment {
        when(position){
            0 -> return BaseOrderFragment.newInstance(10)
            1 -> return BaseOrderFragment.newInstance(11)
            else -> return BaseOrderFragment.newInstance(10)
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mContext.resources.getString(TAB_TITLES[position])
    }

    /**
     * The page count follows TAB_TITLES, so a new tab needs both a title here and a case in
     * getItem.
     */
    override fun getCount(): Int {
        return TAB_TITLES.size
    }

    companion object {
        @StringRes
        private val TAB_TITLES = intArrayOf(
            R.string.shouhou_tv1,
            R.string.shouhou_tv2
        )
    }
}
