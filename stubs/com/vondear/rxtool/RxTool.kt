// Replaces RxTool (RxKit 2.x)'s RxTool, RxKeyboardTool and RxPhotoTool: the app context, hiding the keyboard, a new photo Uri.
package com.vondear.rxtool

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager

object RxTool {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}

object RxKeyboardTool {
    fun hideKeyboard(activity: Activity, view: View?) {
        if (view == null) return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}

object RxPhotoTool {
    /** A new, empty image entry in the MediaStore, for a camera to write into. */
    fun createImagePathUri(context: Context): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
    }
}
