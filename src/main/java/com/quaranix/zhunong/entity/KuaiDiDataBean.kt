/*
 * Models a BaseResponse subtype carrying a list of Data entries whose ischeck flag alone is
 * mutable.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class KuaiDiDataBean(
    val data: ArrayList<Data>
) : BaseResponse(){
    data class Data(
        val create_time: String,
        val id: String,
        val name: String,
        var ischeck:Boolean,
        val type: String
    )
}
