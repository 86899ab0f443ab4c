/*
 * Shows a centred dialog whose WebView loads the xieyi string as a URL, with a title, a cancel
 * button and a confirm button whose label comes from the constructor. Cancel only dismisses;
 * confirm dismisses and then calls the listener's okBtn.
 */
package com.quaranix.zhunong.dialog

import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.webkit.WebView
import android.widget.TextView
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseDialog
import com.quaranix.zhunong.utils.ext.click

class XieYiDialog : BaseDialog {

    /**
     * Leaves all four lateinit fields unset, so initView would throw on reading them; only the
     * four-argument constructor fills them.
     */
    constructor(){}
    constructor(
        listener: BtnClickListener,
        xieyi: String,
        btntxt: String,
        title: String
    ) : this() {
        this.listener = listener
        this.xieyi = xieyi
        this.btntxt = btntxt
        this.title = title
    }

    private lateinit var listener: BtnClickListener
    private lateinit var xieyi: String
    private lateinit var btntxt: String
    private lateinit var title: String

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        if (window != null) {
            // Colour 0 is fully transparent, so only the layout's own drawing shows.
            window.setBackgroundDrawable(ColorDrawable(0))
            window.setDimAmount(0.4f)
            //获取屏幕宽度
            val dm = DisplayMetrics()
            // With no activity, dm keeps its zero defaults and the window below becomes 0 by 0.
            activity?.windowManager?.defaultDisplay?.getMetrics(dm)
            //获取对话框当前的参值
            val p = window.attributes
            p.gravity = Gravity.CENTER
            //宽度
            p.width = (dm.widthPixels * 0.9).toInt()
            //高度
            p.height = (dm.heightPixels * 0.75).toInt()
            // On a 1080 by 2340 screen this applies a 972 by 1755 window.
            window.attributes = p
        }
    }

    override fun initView() {
        super.initView()
        view!!.findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true
        view!!.findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        view!!.findViewById<WebView>(R.id.web_view).settings.allowContentAccess = true
        view!!.findViewById<WebView>(R.id.web_view).loadUrl(xieyi)
        view!!.findViewById<TextView>(R.id.ok_btn).text = btntxt
        view!!.findViewById<TextView>(R.id.title_tv).text = title
        view!!.findViewById<TextView>(R.id.cancle_btn).click {
            dismiss()
        }
        view!!.findViewById<TextView>(R.id.ok_btn).click {
            //回调写在这
            dismiss()
            listener.okBtn()
        }
    }

    override fun getContentView(): Int {
        return R.layout.dialog_xieyi
    }

    interface BtnClickListener {
        fun okBtn()
    }
}
