/*
 * Hosts the order tabs: a ViewPager fed by MyOrderAdapter, opened on the page named by the
 * "position" extra (default 0), with the TabLayout linked so tabs and pages stay in step. The
 * adapter is set first so the jump to that page knows the page count.
 */
package com.quaranix.zhunong.page.order

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity

class MyOrderActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_my_order
    }

    var position = 0
    override fun initView() {
        val sectionsPagerAdapter = MyOrderAdapter(this, supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager).setAdapter(sectionsPagerAdapter)
        position = intent.getIntExtra("position", 0)
        findViewById<ViewPager>(R.id.view_pager).setCurrentItem(position, true)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        tabs.setupWithViewPager(findViewById(R.id.view_pager))
    }
}
