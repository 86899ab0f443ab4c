/*
 * Collects a new name and submits its trimmed text through edit_personal2 with a fixed second
 * argument of "1". The screen closes on a 200 reply.
 */
package com.quaranix.zhunong.page.home.my

import android.widget.TextView
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_chenge_name.*

class ChengeNameActivity : BaseActivity() {

    override fun initView() {
        findViewById<TextView>(R.id.ok_btn).click {
            chengeData()
        }
    }

    fun chengeData() {
        // Whitespace-only input counts as empty and sends no request.
        if (et_name.text.toString().trim() == ""){
            ToastUtil.showToast(this, "姓名不能为空！")
            return
        }
        showLoading(LOADING_BLOCK_ALL)
        compositeDisposable.add(APIServer.api().edit_personal2(et_name.text.toString().trim(),"1")
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe({
            // A non-200 reply shows nothing and leaves the screen open. Loading is cleared only by
            // the error or completion callbacks.
            if (it.code == 200){
                ToastUtil.showToast(this, "修改成功")
                finish()
            }
        },{
            hideLoading()
            ToastUtil.showToast(this, it.message)
        }, {
            hideLoading()
        }))
    }

    override fun getContentView(): Int {
        return R.layout.activity_chenge_name
    }
}
