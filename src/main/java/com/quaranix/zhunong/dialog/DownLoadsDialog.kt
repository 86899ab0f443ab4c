/*
 * Download progress dialog: the percentage lives in a field so updates that arrive before the view
 * exists are drawn when initView runs, and onStart sizes the window.
 */
package com.quaranix.zhunong.dialog

import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseDialog

/**
 * 下载新版本的进度，不能取消
 */
class DownLoadsDialog : BaseDialog() {

    /** 下载进度0-100，View未创建时先记下 */
    private var progress = 0

    override fun getContentView(): Int = R.layout.dialog_down_loads

    override fun onStart() {
        super.onStart()
        setCancelable(false)
        val window = dialog!!.window
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val lp = window?.attributes
        lp?.gravity = Gravity.CENTER
        // On a 1080 px wide display the dialog is 864 px wide, centred.
        lp?.width = (displayMetrics.widthPixels * 0.8).toInt()
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
    }

    override fun initView() {
        super.initView()
        showProgress()
    }

    /**
     * 更新进度，total未知（小于等于0）时为0
     */
    fun UpDataProgress(total: Long, current: Long) {
        // Multiplying before dividing keeps precision in Long: total 2000 and current 500 give
        // 500*100/2000 = 25.
        progress = if (total > 0) (current * 100 / total).toInt() else 0
        showProgress()
    }

    private fun showProgress() {
        // Returns quietly while the view is absent; the stored value is drawn later.
        val view = view ?: return
        view.findViewById<ProgressBar>(R.id.progress_bar).progress = progress
        view.findViewById<TextView>(R.id.progress_tv).text = "$progress%"
    }
}
