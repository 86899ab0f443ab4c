// Replaces PictureSelector 2.x's PictureMimeType: the media type code for images.
package com.luck.picture.lib.config

object PictureMimeType {
    fun ofImage() = 1
}
