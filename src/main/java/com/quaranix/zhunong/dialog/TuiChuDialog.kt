/*
 * Shows a centered confirmation dialog that cannot be cancelled, with a title, message and confirm
 * label the caller can override. The constructor turns null texts into empty strings. initView
 * treats an empty string as keeping the layout's default text. Cancel only dismisses, and confirm
 * only calls the listener.
 */
package com.quaranix.zhunong.dialog

import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseDialog
import com.quaranix.zhunong.utils.ext.click

class TuiChuDialog: BaseDialog {
    private lateinit var listener: BtnClickListener
    private lateinit var title: String
    private lateinit var content: String
    private lateinit var ok_title: String

    constructor(
        listener: TuiChuDialog.BtnClickListener,
        title: String?,
        content: String?,
        ok_title: String?,
    ) {
        this.listener = listener

        this.title = if (title == null) ""
        else title

        this.content = if (content == null) ""
        else content

        this.ok_title = if (ok_title == null) ""
        else ok_title
    }

    /**
     * Leaves all four fields unset, so initView throws on reading the lateinit title unless the
     * other constructor was used.
     */
    constructor()

    interface BtnClickListener {
        fun okBtn(dialog: TuiChuDialog)
    }

    override fun getContentView(): Int = R.layout.dialog_tuichu

    override fun onStart() {
        super.onStart()
        // Back presses and touches outside the window no longer close the dialog.
        setCancelable(false)

        val window = dialog!!.window
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setDimAmount(0.4f) //黑暗度
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val lp = window?.attributes
        lp?.gravity = Gravity.CENTER
        // A 1080-pixel-wide display gives 831 pixels, since toInt truncates 831.6. The height
        // follows the content.
        lp?.width = (displayMetrics.widthPixels * 0.77).toInt()
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
    }

    override fun initView() {
        super.initView()
        if (title != ""){
            val title_tv = view!!.findViewById<TextView>(R.id.title_tv)
            title_tv.text = title
        }

        if (content != ""){
            val content_tv = view!!.findViewById<TextView>(R.id.content_tv)
            content_tv.text = content
        }

        // When no label is supplied, the button keeps its text from the layout while still getting
        // the click handler below.
        if (ok_title != ""){
            val ok_btn = view!!.findViewById<TextView>(R.id.ok_btn)
            ok_btn.text = ok_title
        }

        val cancel_btn = view!!.findViewById<TextView>(R.id.cancel_btn)
        cancel_btn.click {
            dismiss()
        }

        val ok_btn = view!!.findViewById<TextView>(R.id.ok_btn)
        ok_btn.click {
            // The dialog is passed to the listener but not dismissed here, so the listener decides
            // whether it closes.
            listener.okBtn(this)
        }
    }
}
