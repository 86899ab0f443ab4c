/*
 * Fetches a payment URL by id, shows it in a JavaScript-enabled WebView, and watches navigations
 * for an h5result address; seeing one posts PAY_OK or PAY_CANCLE on EventBus and closes the page,
 * while Back posts PAY_CANCLE.
 */
package com.quaranix.zhunong.page

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.base.LOADING_BLOCK_ALL
import com.quaranix.zhunong.net.APIServer
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_pay_h5.*

import org.greenrobot.eventbus.EventBus

/**
 * H5支付页：pay(id) 给出支付地址；页面结束时跳到 h5result?status=ok|cancel
 */
class PayH5Activity : BaseActivity() {

    override fun getContentView(): Int {
        return R.layout.activity_pay_h5
    }

    override fun initView() {
        header_title.text = intent.getStringExtra("title")
        web_view.settings.javaScriptEnabled = true
        web_view.settings.domStorageEnabled = true
        web_view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true for a result URL keeps the WebView from loading it.
                return payResult(url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // shouldOverrideUrlLoading is not called for loads begun by loadUrl, so a result
                // URL reached that way is caught here.
                payResult(url)
            }
        }
        back_image.click {
            onBackPressed()
        }
        getData(intent.getStringExtra("id").toString())
    }

    private fun getData(id: String) {
        // The loading is hidden only in the error and completion callbacks.
        showLoading(LOADING_BLOCK_ALL)
        // subscribeOn moves the request to the io scheduler wherever it sits in the chain;
        // observeOn delivers results on the main thread.
        compositeDisposable.add(APIServer.api().pay(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.code == 200) {
                    web_view.loadUrl(it.data.url)
                } else {
                    ToastUtil.showToast(this, it.msg)
                }
            }, {
                hideLoading()
                ToastUtil.showToast(this, it.message)
            }, {
                hideLoading()
            }))
    }

    /**
     * 支付结果页：status=ok 已支付，其余为未支付
     */
    private fun payResult(url: String?): Boolean {
        if (url == null || !url.contains("h5result")) return false
        // Both WebViewClient callbacks can see the same result URL; once finish has been called
        // isFinishing is true, so the event is posted and the result set once, yet true is still
        // returned.
        if (!isFinishing) {
            // Example: h5result?status=ok posts PAY_OK; status=cancel, another value or no status
            // posts PAY_CANCLE.
            if (Uri.parse(url).getQueryParameter("status") == "ok") {
                setResult(Activity.RESULT_OK)
                EventBus.getDefault().post(MainActivity.PAY_OK)
            } else {
                EventBus.getDefault().post(MainActivity.PAY_CANCLE)
            }
            finish()
        }
        return true
    }

    override fun onBackPressed() {
        // 未支付离开
        EventBus.getDefault().post(MainActivity.PAY_CANCLE)
        super.onBackPressed()
    }
}
