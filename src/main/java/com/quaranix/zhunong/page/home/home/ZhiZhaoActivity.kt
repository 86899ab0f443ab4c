/*
 * Shows one of two images from the activity_zhi_zhao layout, chosen once in initView by the "type"
 * intent extra.
 */
package com.quaranix.zhunong.page.home.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity

class ZhiZhaoActivity : BaseActivity() {
    override fun getContentView(): Int {
        return R.layout.activity_zhi_zhao
    }

    /**
     * 初始化view
     */
    override fun initView() {
        // Only the exact string "1" selects yyzz; a missing extra or any other value takes the
        // else branch and also retitles the toolbar.
        if (intent.getStringExtra("type") == "1") {
            findViewById<ImageView>(R.id.yyzz).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.spxkz).visibility = View.GONE

        } else {
            findViewById<TextView>(R.id.toolbarTitle).text="食品经营许可证"
            findViewById<ImageView>(R.id.yyzz).visibility = View.GONE
            findViewById<ImageView>(R.id.spxkz).visibility = View.VISIBLE

        }
    }

}
