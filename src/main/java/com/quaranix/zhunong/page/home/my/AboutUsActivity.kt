/*
 * Shows the customer-service phone number stored under SpConfig.KEFUPHONE and opens agreement
 * pages in XiTongTZH5Activity. Each page gets a fixed title and a URL read from SPUtils under its
 * own SpConfig key. The View parameter on each handler fits the android:onClick signature.
 */
package com.quaranix.zhunong.page.home.my

import android.view.View
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.page.home.message.XiTongTZH5Activity
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : BaseActivity() {

    override fun initView() {
        kefu_phone.text = SPUtils.getInstance().getString(SpConfig.KEFUPHONE)
    }

    fun fuwuxieyi(view: View){
        XiTongTZH5Activity.open(this,"用户服务协议",null,SPUtils.getInstance().getString(SpConfig.FUWUXIEYI))
    }

    fun yinsixieyi(view: View){
        XiTongTZH5Activity.open(this, "用户隐私协议",null,SPUtils.getInstance().getString(SpConfig.YSXIEYI))
    }

    // If the stored value is null or empty, open omits the url extra and no page is loaded.
    fun yhxuzi(view: View){
        XiTongTZH5Activity.open(this,"用户须知",null,SPUtils.getInstance().getString(SpConfig.SHOUHUOXIEYI))
    }

    override fun getContentView() = R.layout.activity_about_us
}
