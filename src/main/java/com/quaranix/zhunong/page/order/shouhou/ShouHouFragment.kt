/*
 * An order list page that, once the base view is set up, attaches its adapter and then loads data
 * with true.
 */
package com.quaranix.zhunong.page.order.shouhou

import com.quaranix.zhunong.R
import com.quaranix.zhunong.page.order.BaseOrderFragment

class ShouHouFragment : BaseOrderFragment() {

    override fun initView() {
        super.initView()
        setAdapter()
        getData(true)
    }

    override fun getContentView(): Int {
        return R.layout.fragment_shou_hou
    }
}
