/*
 * Builds bottom action sheets offering camera or gallery, where item 0 always means camera, and
 * routes the choice either to a TakePhoto instance or to PictureSelector, dismissing the sheet
 * afterwards. Chosen images come back through those libraries, not through these methods. The
 * other helpers wrap paths, files or strings in OkHttp request bodies for multipart upload and
 * format byte counts.
 */
package com.quaranix.zhunong.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.AdapterView

import com.flyco.dialog.listener.OnOperItemClickL
import com.flyco.dialog.widget.ActionSheetDialog
import com.jph.takephoto.app.TakePhoto
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.vondear.rxtool.RxPhotoTool

import java.io.File
import java.text.DecimalFormat

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

object TakePhotoUtils {
    fun takePhotoDialog(context: Context, takePhoto: TakePhoto){
        val items = arrayOf("拍照", "相册")
        val dialog = ActionSheetDialog(context, items, null)
        // When a virtual navigation bar is reported, the sheet gets bottom padding of that height
        // minus getBarHeight, and this branch casts context to Activity, so callers must pass an
        // Activity then.
        if (XuNIUtils.getVirtualBarHeight(context) > 0){
            dialog.padding(0, 0, 0, XuNIUtils.getVirtualBarHeight(context) - XuNIUtils.getBarHeight(context as Activity))
        }
        dialog.title("拍照或相册选择")
            .titleTextSize_SP(12f).itemTextSize(14.5f).show()
        // The listener is attached after show(), and each tap starts the capture or pick before
        // dismissing the sheet.
        dialog.setOnOperItemClickL(object : OnOperItemClickL{
            override fun onOperItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0){
                    // 原图存储路径
                    val imageUri = RxPhotoTool.createImagePathUri(context)
                    takePhoto.onPickFromCapture(imageUri)
                }else{
                    takePhoto.onPickFromGallery()
                }
                dialog.dismiss()
            }
        })

    }
    /**
     * Same sheet as takePhotoDialog, except that the gallery item picks up to maxNum images at
     * once, while the camera item still yields one.
     */
    fun takePhotoDialogMore(context: Context, takePhoto: TakePhoto,maxNum:Int){
        val items = arrayOf("拍照", "相册")
        val dialog = ActionSheetDialog(context, items, null)
        if (XuNIUtils.getVirtualBarHeight(context) > 0){
            dialog.padding(0, 0, 0, XuNIUtils.getVirtualBarHeight(context) - XuNIUtils.getBarHeight(context as Activity))
        }
        dialog.title("拍照或相册选择")
            .titleTextSize_SP(12f).itemTextSize(14.5f).show()
        dialog.setOnOperItemClickL(object : OnOperItemClickL{
            override fun onOperItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0){
                    // 原图存储路径
                    val imageUri = RxPhotoTool.createImagePathUri(context)
                    takePhoto.onPickFromCapture(imageUri)
                }else{
                    takePhoto.onPickMultiple(maxNum)
                }
                dialog.dismiss()
            }
        })

    }

    /**
     * 照片选择器
     *
     */
    fun takePhotoDialog(activity: Activity, selectList: List<LocalMedia>, maxImg:Int, type:Int, result:Int) {
        // type is passed through as the selection mode, and result as the request code the
        // selector answers with. This variant adds no navigation-bar padding.
        val items = arrayOf("拍照", "相册")
        val dialog = ActionSheetDialog(activity, items, null)
        dialog.title("拍照或相册选择")
            .titleTextSize_SP(12f).itemTextSize(14.5f).show()
        dialog.setOnOperItemClickL(object : OnOperItemClickL {
            override fun onOperItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Both branches compress at quality 80 and require at least one image. Only the
                // gallery branch preselects selectList and turns off its in-grid camera tile,
                // since the camera is the other sheet item.
                if (position == 0){
                    // 单独拍照
                    PictureSelector.create(activity)
                        .openCamera(PictureMimeType.ofImage())
                        .selectionMode(type)
                        .maxSelectNum(maxImg)
                        .minSelectNum(1)
                        .synOrAsy(true)
                        .compressQuality(80)
                        .isCompress(true)// 是否压缩
                        .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                        .compressQuality(80)
                        .forResult(result)
                }else{
                    // 从相册选择
                    PictureSelector.create(activity)
                        .openGallery(PictureMimeType.ofImage())
                        .selectionMode(type)
                        .maxSelectNum(maxImg)
                        .minSelectNum(1)
                        .synOrAsy(true)
                        .selectionData(selectList)
                        .compressQuality(80)
                        .isCompress(true)// 是否压缩
                        .isCamera(false)
                        .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                        .compressQuality(80)
                        .forResult(result)
                }
                dialog.dismiss()
            }
        })
    }

    fun getImgPart(imgPath: String, name: String): MultipartBody.Part {
        //构建要上传的文件
        val file = File(imgPath)
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
        return MultipartBody.Part.createFormData(name, file.getName(), requestFile)
    }

    fun toRequestBodyOfText(value: String): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain"), value)
    }
    fun toRequestBodyOfImage(pFile: File): RequestBody {
        return RequestBody.create(MediaType.parse("image/*"), pFile)
    }

    /**
     * Non-positive sizes return "0" without a unit, and the unit index is floor(log1024(size)).
     * For example, 1536 gives index 1 and 1536/1024 = 1.5, formatted as "1.5 KB", while 1023 gives
     * index 0 and "1,023 B".
     */
    fun getReadableFileSize(size: Long): String? {
        if (size <= 0) {
            return "0"
        }
        val units =
            arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups =
            (Math.log10(size.toDouble()) / Math.log10(1024.0)) .toInt()
        return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
    }
}
