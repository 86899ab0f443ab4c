/*
 * Hosts a tab strip over a ViewPager filled by ShouHouAdapter, opening on the page index passed in
 * the "position" extra, with page 0 when the extra is missing.
 */
package com.quaranix.zhunong.page.order.shouhou

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity

import kotlinx.android.synthetic.main.activity_shou_hou.*

class ShouHouActivity : BaseActivity() {
    var position = 0

    override fun initView() {
        val shouHouAdapter = ShouHouAdapter(this, supportFragmentManager)
        view_pager.adapter = shouHouAdapter
        position = intent.getIntExtra("position", 0)
        view_pager.setCurrentItem(position, true)
        // Tabs are linked after the page is chosen, so they pick up the pager's current item.
        tabs.setupWithViewPager(view_pager)
    }

    override fun getContentView(): Int {
        return R.layout.activity_shou_hou
    }
}
