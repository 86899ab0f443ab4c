// Replaces TakePhoto 4.x's TakePhoto: the interface the app is handed to start a capture or a pick.
package com.jph.takephoto.app

import android.net.Uri

interface TakePhoto {
    fun onPickFromCapture(outPutUri: Uri)

    fun onPickFromGallery()

    fun onPickMultiple(limit: Int)
}
