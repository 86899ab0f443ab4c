/*
 * Shows the coupon list as swipeable pages from YouHuiQuanMenuAdapter, with a tab strip bound to
 * the pager, and opens on the page index passed in the intent.
 */
package com.quaranix.zhunong.page.home.my.youhuiquan

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity

/**
 * 优惠券列表
 */
class YouHuiQuanActivity : BaseActivity() {

    override fun getContentView(): Int {
        return R.layout.activity_you_hui_quan
    }

    override fun initView() {
        val sectionsAdapter = YouHuiQuanMenuAdapter(this, supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager).adapter = sectionsAdapter
        // If the intent has no "position" extra, the screen opens on page 0.
        position = intent.getIntExtra("position", 0)
        findViewById<ViewPager>(R.id.view_pager).setCurrentItem(position, true)
        val tabs: TabLayout = findViewById(R.id.tabs)
        // The tabs are bound after the pager already has its adapter and current page, so they
        // take their titles and selection from it.
        tabs.setupWithViewPager(findViewById(R.id.view_pager))
    }

    /**
     * Holds the page index read from the intent.
     */
    var position = 0
}
