/*
 * Holds app-wide constants: the API base URL, the success code, key names, request and result
 * codes, and a shared Glide rounding option.
 */
package com.quaranix.zhunong.config

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

object Const {
    const val API_HOST = "https://www.shop.example/api/v1/"

    const val REQUEST_SUCCEED = 1

    const val TOKEN = "token"
    const val UID = "uid"
    const val USER_NAME = "user_name"
    const val SIGN = "sign"
    const val TYPE = "type"
    const val POSITION = "position"

    var REQUEST_CODE = 101

    var RESULT_CODE = 102

    /**
     * Glide transform that rounds bitmap corners with a radius of 20 pixels.
     */
    val ROUND: RequestOptions = RequestOptions.bitmapTransform(RoundedCorners(20))

}
