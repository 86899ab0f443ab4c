/*
 * Wraps a server HTML fragment in a full page that has a device-width viewport and CSS limiting
 * images to the view's width, then loads that page into the given WebView.
 */
package com.quaranix.zhunong.utils

import android.webkit.WebView

/**
 * 富文本
 */
object FuWenBenUtils {

    /**
     * 服务器的html放进WebView，图片按屏幕宽度缩放
     */
    fun setHtml(webView: WebView, html: String) {
        val head = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
                "<style>img{max-width:100%;height:auto;} body{margin:0;padding:8px;word-wrap:break-word;}</style></head>"
        webView.loadDataWithBaseURL(null, "<html>$head<body>$html</body></html>", "text/html", "utf-8", null)
    }
}
