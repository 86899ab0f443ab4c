/*
 * Pager for the seckill tabs: one SeckillFragment per title, the first tab titled 今天 (today)
 * instead of its list entry, and destroyItem left empty so created pages are kept instead of being
 * torn down.
 */
package com.quaranix.zhunong.page.home.home.seckill

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quaranix.zhunong.utils.MyDateUtils

/**
 * fm!! throws NullPointerException when no FragmentManager is given.
 */
class SeckillPagerAdapter(private val mContext: Context, fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return SeckillFragment.newInstance(position)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        if(position==0)
        {
            return "今天"
        }
        else
        {
            return TAB_TITLES[position]
        }

    }

    override fun getCount(): Int {
        return TAB_TITLES.size
    }
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // 不销毁页面，保留已创建的Fragment
    }

    /**
     * TAB_TITLES is built once when the companion initialises, so the titles stay the same until
     * the process restarts.
     */
    companion object {

        // Tab标题
        private val TAB_TITLES: ArrayList<String> = MyDateUtils.getSevendate(5)
    }
}
