package com.quaranix.zhunong.page.home.my.youhuiquan

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseFragment

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class YouHuiQuanMenuAdapter(private val mContext: Context, fm: FragmentManager?) :
    FragmentPagerAdapter(fm!!) {

    /**
     * Each page gets a new fragment that carries its index under TAG. The fragment adds one to
     * that index to get its coupon type.
     */
    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return newInstance(YouHuiQuanFragment(), position)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // position must be within TAB_TITLES, which also sets getCount.
        return mContext.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return TAB_TITLES.size
    }

    /**
     * 将position带入fragment
     */
    fun newInstance(fragment: BaseFragment, index: Int): Fragment {
        val bundle = Bundle()
        bundle.putInt(TAG, index)
        fragment.arguments = bundle
        return fragment
    }

    // Pages are kept alive: nothing is destroyed here.
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    }

    companion object {
        const val TAG = "YouHuiQuanFragment"
        /**
         * This order sets the tab order and, through the index, the coupon type: the first title
         * maps to type "1".
         */
        private val TAB_TITLES = intArrayOf(R.string.youhuiquan_txt1, R.string.youhuiquan_txt2, R.string.youhuiquan_txt3)
    }
}
