/*
 * Feeds the category pager with one SortNextFragment per category, titled by the category's
 * c_name. setData must be called before the pager uses this adapter, because getItem and getCount
 * dereference the list with !!. The list is stored by reference and no change is signalled, so
 * data set after the adapter is attached is not announced to the pager.
 */
package com.quaranix.zhunong.page.home.sort

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.quaranix.zhunong.entity.SortDataBean
import java.util.ArrayList

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class MySortAdapter(private val mContext: Context, fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {

    private var datas: ArrayList<SortDataBean.Data>? = null

    fun setData(datas: ArrayList<SortDataBean.Data>) {
        this.datas = datas
    }

    override fun getItem(position: Int): Fragment {
        return SortNextFragment.newInstance(datas!![position])
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The title comes from the category at this index, and it is null while no list is set.
        return datas?.get(position)?.c_name
    }

    override fun getCount(): Int {
        return datas!!.size
    }

    // Pages are kept alive: nothing is destroyed here.
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    }

}
