// Replaces PictureSelector 2.x's entry point: opens the system camera or image picker and reads the returned pictures as LocalMedia.
package com.luck.picture.lib

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.luck.picture.lib.entity.LocalMedia
import java.io.File

class PictureSelector private constructor(internal val activity: Activity) {
    /**
     * mimeType is ignored: only images are offered, unlike the library, which can also open video
     * or audio.
     */
    fun openCamera(mimeType: Int) = PictureSelectionModel(this, true)

    fun openGallery(mimeType: Int) = PictureSelectionModel(this, false)

    companion object {
        private var appContext: Context? = null
        /** Where the camera started last by forResult writes its photo. */
        internal var cameraUri: Uri? = null

        fun create(activity: Activity): PictureSelector {
            appContext = activity.applicationContext
            return PictureSelector(activity)
        }

        /** Copies each returned picture into the cache folder; path is where it came from, compressPath the copy. */
        fun obtainMultipleResult(data: Intent?): List<LocalMedia> {
            val uris = ArrayList<Uri>()
            data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
            if (uris.isEmpty()) (data?.data ?: cameraUri)?.let { uris.add(it) }
            cameraUri = null
            val result = ArrayList<LocalMedia>()
            val context = appContext ?: return result
            for (uri in uris) {
                val file = File(context.cacheDir, "picture_${System.currentTimeMillis()}_${result.size}.jpg")
                context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: continue
                result.add(LocalMedia(uri.toString(), file.path))
            }
            return result
        }
    }
}
