/*
 * Model with code, msg and a data payload typed as the package-level Data, not extending
 * BaseResponse.
 */
package com.quaranix.zhunong.entity

data class UpDateBean(
        val code: Int,
        val data: com.quaranix.zhunong.entity.Data,
        val msg: String
) {
data class Data(val v_url:String,val v_intro:String )
}
