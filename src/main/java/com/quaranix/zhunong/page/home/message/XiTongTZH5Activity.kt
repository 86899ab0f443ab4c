/*
 * Shows a titled screen whose WebView either loads a URL or renders HTML content passed in the
 * launching Intent. The companion's open overloads store extras under the TITLE, CONTENT and URL
 * constants. initView reads them back by the literal strings "url", "title" and "content", so the
 * two sides must stay equal. When both url and content are present, loadUrl runs first and the
 * content is handed to FuWenBenUtils.setHtml afterwards.
 */
package com.quaranix.zhunong.page.home.message

import android.content.Context
import android.content.Intent
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseActivity
import com.quaranix.zhunong.utils.FuWenBenUtils
import com.quaranix.zhunong.utils.ext.click
import kotlinx.android.synthetic.main.activity_xi_tong_t_z_h5.*

class XiTongTZH5Activity : BaseActivity() {
    companion object {
        private const val CONTENT = "content"
        private const val TITLE = "title"
        private const val URL = "url"

        /**
         * Only the url extra is set, so header_title keeps whatever text the layout gives it.
         */
        fun open(context: Context?, url: String) {
            if (context == null) return
            val intent = Intent(context, XiTongTZH5Activity::class.java)
            intent.putExtra(URL, url)
            context.startActivity(intent)
        }

        fun open(context: Context?, title: String, content: String?, url: String?) {
            if (context == null) return
            val intent = Intent(context, XiTongTZH5Activity::class.java)
            intent.putExtra(TITLE, title)
            // Null or empty content and url are left out, so the hasExtra checks in initView skip
            // them instead of loading an empty string.
            if (!content.isNullOrEmpty()) intent.putExtra(CONTENT, content)
            if (!url.isNullOrEmpty()) intent.putExtra(URL, url)
            context.startActivity(intent)
        }
    }

    override fun initView() {
        setStatusBarColor(false)
        // The WebView settings are applied before any loadUrl or setHtml call below.
        web_view.settings.domStorageEnabled = true
        web_view.settings.javaScriptEnabled = true
        web_view.settings.allowContentAccess = true
        if (intent.hasExtra("url")) {
            intent.getStringExtra("url")?.let {
                web_view.loadUrl(it)
            }
        }
        if (intent.hasExtra("title")) header_title.text = intent.getStringExtra("title")
        if (intent.hasExtra("content")) {
            intent.getStringExtra("content")?.let {
                FuWenBenUtils.setHtml(web_view, it)
            }
        }
        back_image.click {
            finish()
        }
    }

    override fun getContentView() = R.layout.activity_xi_tong_t_z_h5
}
