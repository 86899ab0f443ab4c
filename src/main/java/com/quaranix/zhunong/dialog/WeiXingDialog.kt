/*
 * Builds a full-screen customer-service dialog entirely in its init block. It inflates the layout
 * and loads a QR image from a string stored in shared preferences. It then wires three buttons and
 * sizes the window to the screen. One button saves a screenshot of the layout, another copies a
 * stored contact string to the clipboard, and the third just closes the dialog.
 */
package com.quaranix.zhunong.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.PublicUtils
import com.quaranix.zhunong.utils.ScreenSizeUtils
import com.quaranix.zhunong.utils.ext.click

class WeiXingDialog constructor(context: Context) :
    Dialog(context, R.style.NormalDialogStyle) {

    private var ma_img : ImageView
    private var mingpian_btn : TextView
    private var weixh_btn : TextView
    private var cancle_btn : LinearLayout
    private var conten_parent : LinearLayout
    private var parent_layout : RelativeLayout

    init {
        val view = layoutInflater.inflate(R.layout.dialog_weixing, null)
        ma_img = view.findViewById(R.id.erweima_img)
        mingpian_btn = view.findViewById(R.id.mingpian_btn)
        weixh_btn = view.findViewById(R.id.weixh_btn)
        cancle_btn = view.findViewById(R.id.cancle_btn)
        conten_parent = view.findViewById(R.id.conten_parent)
        parent_layout = view.findViewById(R.id.parent_layout)

        ImageUtils.loadImage(context,SPUtils.getInstance().getString(SpConfig.KEFUWEIXINIMG),ma_img)

        mingpian_btn.click {
            // Renders parent_layout to a bitmap. If that returns null, nothing is saved and the
            // dialog stays open.
            PublicUtils.getBitmap(parent_layout,window!!)?.let { bitmap ->
                PublicUtils.onSaveBitmap(bitmap, context)
                dismiss()
            }
        }
        weixh_btn.click {
            // The copied text is read from preferences on each tap, so a changed value is used
            // without recreating the dialog.
            PublicUtils.ClipDataTxt(context, SPUtils.getInstance().getString(SpConfig.KEFUWEIXIN),"客服微信已复制到粘贴板，请去微信添加客服微信")
            dismiss()
        }
        cancle_btn.click {
            dismiss()
        }
        // 拦截内容区域的点击
        conten_parent.click {

        }


        setContentView(view)
        setCanceledOnTouchOutside(true) // 外部点击取消
        // Multiplying by 1f leaves the size unchanged, so on a 1080x2340 screen both the view's
        // minimum height and the window are 1080 by 2340.
        view.minimumHeight = (ScreenSizeUtils.getInstance(view.context).screenHeight * 1f).toInt()
        val dialogWindow = window
        val lp = dialogWindow!!.attributes
        lp.width =
            (ScreenSizeUtils.getInstance(view.context).screenWidth * 1f).toInt() // 宽度
        lp.height =
            (ScreenSizeUtils.getInstance(view.context).screenHeight * 1f).toInt() // 高度
        lp.gravity = Gravity.BOTTOM
        dialogWindow.attributes = lp
    }

}
