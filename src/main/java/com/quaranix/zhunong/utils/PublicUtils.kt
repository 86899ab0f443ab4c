/*
 * Stateless helpers for UI code: a form check that stops at the first blank field, a clipboard
 * copy with a confirmation toast, and a screenshot path. In that path getBitmap crops the window's
 * rendering to one view, and onSaveBitmap writes that bitmap into DCIM and asks the media scanner
 * to index it. User-facing messages go through ToastUtil.
 */
package com.quaranix.zhunong.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import android.view.View
import android.view.Window
import android.widget.TextView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object PublicUtils {


    /**
     * Stops at the first field whose text is empty after trimming, so whitespace-only input counts
     * as blank and only that field's message appears. When both the tag and the hint are null, the
     * fixed fallback text is shown, and calling with no arguments returns true.
     */
    fun checkInput(vararg views:TextView):Boolean{
        for (e in views) {
            var c = e.text.toString()
            if (c.trim() == "") {
                // 提示优先取 tag，其次取 hint
                var msg = e.tag?.toString()
                ToastUtil.showToast(e.context, if (msg == null) e.hint?.toString() ?: "请填写完整信息" else msg)
                return false
            }
        }
        return true
    }
    fun ClipDataTxt(context: Context, content:String, hint:String){
        val clipboardManager = context
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val cd = ClipData.newPlainText("Label", content) // 创建文本型ClipData
        clipboardManager.setPrimaryClip(cd) //存放到剪切板
        ToastUtil.showToast(context,hint)
    }
    /**
     * 获取当前View的bitmap图片
     *
     * @param view
     * @return
     */
    fun getBitmap(view: View, window: Window): Bitmap? {
        val decorView = window.decorView
        // The drawing cache is enabled on the decor view for the capture and disabled after the crop.
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()
        var bitmap: Bitmap? = decorView.drawingCache

        if (bitmap != null) {
            // The view's size and its offset inside the window select the crop. For example, a
            // 300x200 view at (0, 100) copies rows 100 to 299 of the decor view's cache, so the
            // view must be laid out and lie within the window.
            val width = view.getWidth()
            val height = view.getHeight()

            val location = IntArray(2)
            view.getLocationInWindow(location)
            bitmap = Bitmap.createBitmap(bitmap, location[0], location[1], width, height)
            decorView.setDrawingCacheEnabled(false)
        }
        return bitmap

    }

    /**
     * 将图片保存到系统相册，保存出错时返回 null
     *
     * @param bitmap
     */
    fun onSaveBitmap(bitmap: Bitmap, context: Context): File? {
        val sdDir =
            Environment.getExternalStorageDirectory()
        val path =
            sdDir.path + "/DCIM/"
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        // The name is fixed, so each save overwrites the previous image.
        val fileName = "share.jpg"
        val f = File(file, fileName)
        try {
            val fOut = FileOutputStream(f)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.flush()
            fOut.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        ToastUtil.showToast(context, "名片已保存到系统相册，请去扫码添加客服微信")
        MediaScannerConnection.scanFile(
            context, arrayOf(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path + "/share.jpg"
            ), null, null
        )
        return f
    }
}
