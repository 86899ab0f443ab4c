/*
 * Hosts a tabbed ViewPager of seckill pages: initView builds a SeckillPagerAdapter, attaches it,
 * jumps to the page given by the "position" extra, then links the TabLayout to the same pager.
 */
package com.quaranix.zhunong.page.home.home.seckill

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity

class SeckillActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_seckill
    }

    override fun initView() {
        val sectionsPagerAdapter =
            SeckillPagerAdapter(
                this,
                supportFragmentManager
            )
        findViewById<ViewPager>(R.id.view_pager).adapter = sectionsPagerAdapter
        position=intent.getIntExtra("position",0)
        // The adapter has to be set before this call so the page exists; a missing extra opens
        // page 0.
        findViewById<ViewPager>(R.id.view_pager).setCurrentItem(position,true)
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
    }

    var position=0
}
