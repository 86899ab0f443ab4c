/*
 * Order-list page that uses its own layout and, after base setup, builds its adapter and loads
 * data.
 */
package com.quaranix.zhunong.page.order

import com.quaranix.zhunong.R

class MyOrderFragment : BaseOrderFragment() {

    override fun getContentView(): Int {
        return R.layout.fragment_my_order
    }

    override fun initView() {
        super.initView()
        setAdapter()
        getData(true)
    }
}
