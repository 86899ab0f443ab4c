/*
 * A full-screen share card shows the user's avatar, nickname and a QR code, and shares a snapshot
 * of the card as an image. Everything is inflated and wired in init, so the dialog is ready once
 * constructed. Tapping ok_btn renders parent_layout into a bitmap, stores it in the media store
 * and opens a system chooser; the close icon just dismisses.
 */
package com.quaranix.zhunong.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color.BLACK
import android.graphics.Color.WHITE
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.luck.picture.lib.tools.SPUtils
import com.quaranix.zhunong.R
import com.quaranix.zhunong.config.SpConfig
import com.quaranix.zhunong.entity.UserDataBean
import com.quaranix.zhunong.store.PreferenceUtil
import com.quaranix.zhunong.utils.ErWeiMaUtils
import com.quaranix.zhunong.utils.ImageUtils
import com.quaranix.zhunong.utils.PublicUtils
import com.quaranix.zhunong.utils.ScreenSizeUtils
import com.quaranix.zhunong.utils.ToastUtil
import com.quaranix.zhunong.utils.ext.click

import de.hdodenhof.circleimageview.CircleImageView

/**
 * user supplies only the avatar URL and nickname and is not kept.
 */
class ShareDialog(context: Context, user: UserDataBean.User) : Dialog(context, R.style.NormalDialogStyle) {
    private var delete: ImageView
    private var ma_img: ImageView
    private var head: CircleImageView
    private var tv_name: TextView
    private var ok_btn: TextView
    private var parent_layout: LinearLayout
    init {
        val view = layoutInflater.inflate(R.layout.layout_share_dialog, null)
        delete=view.findViewById<ImageView>(R.id.delete)
        ma_img = view.findViewById<ImageView>(R.id.ma_img)
        head = view.findViewById<CircleImageView>(R.id.head)
        tv_name = view.findViewById<TextView>(R.id.tv_name)
        ok_btn = view.findViewById<TextView>(R.id.ok_btn)
        parent_layout = view.findViewById<LinearLayout>(R.id.parent_layout)
        setContentView(view)
        parent_layout = view.findViewById<LinearLayout>(R.id.parent_layout)
        // Taps outside the card do not close it; the close icon, back, or a started share do.
        setCanceledOnTouchOutside(false)
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.erma_img);
        // The QR content is the share URL stored under SpConfig.SHAREURL with the saved uid
        // appended directly, with no separator in between.
        ma_img.setImageBitmap(ErWeiMaUtils.createQRCodeBitmap(
            SPUtils.getInstance().getString(SpConfig.SHAREURL)+ PreferenceUtil.loadUid(),
                800, 800, "UTF-8", "H","1", BLACK,
                WHITE, logo,0.2f))
        ImageUtils.loadCircleImage(context, user.u_headimg,head)
        tv_name.text = user.u_nickname
        delete.click {
            dismiss()
        }

        ok_btn.click {
            // If getBitmap returns null, the tap does nothing and the dialog stays open.
            val bitmap: Bitmap? = PublicUtils.getBitmap(parent_layout,getWindow()!!)
            if (bitmap != null) {
                // The image is saved to the media store so other apps get a content Uri to share.
                // Each tap adds a new gallery entry; if saving fails the dialog stays open.
                val path: String? = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null,null)
                if (path == null) {
                    ToastUtil.showToast(context, "图片保存失败")
                    return@click
                }
                val uri: Uri =Uri.parse(path)
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "image/*"
                context.startActivity(Intent.createChooser(intent, "分享到"))
                // This uses cancel rather than dismiss, so any cancel listener on the dialog also
                // fires once a share starts.
                cancel()
            }
        }
        val window = getWindow()//获得当前窗体
        val wl = window!!.attributes
        //控制窗体大小
        wl.width = (ScreenSizeUtils.getInstance(view.context).screenWidth * 1f).toInt()//宽度与屏幕相同
        // The height takes the full screen height too, and the view's minimum height is set to
        // match below, so the card fills the window.
        wl.height = (ScreenSizeUtils.getInstance(view.context).screenHeight * 1f).toInt()
        wl.gravity = Gravity.BOTTOM //对齐方式

        window.attributes = wl
        view.minimumHeight = (ScreenSizeUtils.getInstance(view.context).screenHeight * 1f).toInt()
    }

}
