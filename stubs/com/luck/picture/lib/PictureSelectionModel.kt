// Replaces PictureSelector 2.x's PictureSelectionModel: the option chain; forResult starts the system camera or image picker.
package com.luck.picture.lib

import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia

class PictureSelectionModel internal constructor(private val selector: PictureSelector, private val camera: Boolean) {
    private var mode = 2
    private var maxNum = 9

    fun selectionMode(mode: Int) = apply { this.mode = mode }
    fun maxSelectNum(num: Int) = apply { maxNum = num }

    // Options of the library's own picker screen, which the system picker has not: accepted and unused.
    fun minSelectNum(num: Int) = this
    fun synOrAsy(synOrAsy: Boolean) = this
    fun selectionData(list: List<LocalMedia>) = this
    fun compressQuality(quality: Int) = this
    fun isCompress(compress: Boolean) = this
    fun isCamera(showCamera: Boolean) = this
    fun imageEngine(engine: ImageEngine) = this

    /** The pictures come back to the activity's onActivityResult with this code; read them with obtainMultipleResult. */
    fun forResult(requestCode: Int) {
        val activity = selector.activity
        val intent = if (camera) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            PictureSelector.cameraUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            PictureSelector.cameraUri = null
            // The system picker takes no limit, so more than maxSelectNum pictures can come back;
            // the library's picker stops at it.
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode != 1 && maxNum > 1)
        }
        activity.startActivityForResult(intent, requestCode)
    }
}
