/*
 * Shows a bottom-anchored input dialog whose confirm button passes non-blank text to a listener.
 * onStart sizes the window from the activity's display metrics, and initView binds the title, the
 * close icon and the confirm handler.
 */
package com.quaranix.zhunong.dialog

import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.quaranix.zhunong.R
import com.quaranix.zhunong.base.BaseDialog
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

class SubMessageDialog: BaseDialog {
    private lateinit var titlet:String
    private lateinit var listener: BtnClickListener

    /**
     * Leaves titlet and listener unset. Both are lateinit, so initView throws on reading titlet
     * unless the two-argument constructor was used.
     */
    constructor()

    constructor(titlet: String, listener: BtnClickListener)  {
        this.titlet = titlet
        this.listener = listener
    }

    interface BtnClickListener {
        fun okBtn(content: String, dialog: SubMessageDialog)
    }

    override fun getContentView(): Int = R.layout.dialog_submsg

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        // Color 0 is fully transparent, so only the layout's own background is drawn.
        window?.setBackgroundDrawable(ColorDrawable(0))
        window?.setDimAmount(0.4f) //黑暗度
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val lp = window?.attributes
        lp?.gravity = Gravity.BOTTOM
        // On a 1080x2340 display this gives 972 pixels wide and 1638 pixels high.
        lp?.width = (displayMetrics.widthPixels * 0.9).toInt()
        lp?.height = (displayMetrics.heightPixels * 0.7).toInt()
        window?.attributes = lp
    }

    override fun initView() {
        super.initView()
        val title_tv = view!!.findViewById<TextView>(R.id.title_tv)
        title_tv.text = titlet

        val delete_btn = view!!.findViewById<ImageView>(R.id.delete_btn)
        delete_btn.click {
            dismiss()
        }

        val ok_btn = view!!.findViewById<TextView>(R.id.ok_btn)
        ok_btn.click {

            val content_et = view!!.findViewById<EditText>(R.id.content_et)
            val content = content_et.text.trim().toString()
            // The text is trimmed first, so whitespace-only input also counts as empty and only
            // shows the toast.
            if (content == ""){
                ToastUtil.showToast(context, "内容不能为空！")
                return@click
            }

            // Nothing here dismisses after a valid submit, so closing is left to the listener,
            // which receives this dialog.
            listener.okBtn(view!!.findViewById<EditText>(R.id.content_et).text.trim().toString(), this)
        }
    }

}
