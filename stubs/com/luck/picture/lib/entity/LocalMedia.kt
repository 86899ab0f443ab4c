// Replaces PictureSelector 2.x's LocalMedia: one picked picture; compressPath is a file the app can upload.
package com.luck.picture.lib.entity

class LocalMedia(var path: String = "", var compressPath: String = "")
