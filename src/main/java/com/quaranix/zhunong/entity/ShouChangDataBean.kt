/*
 * Models a response whose data is a list of records, each holding six read-only, non-null string
 * fields.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class ShouChangDataBean(val data: ArrayList<Data>) : BaseResponse(){
    data class Data(
        val add_time: String,
        val goods_id: String,
        val goods_name: String,
        val id: String,
        val list_img: String,
        val price: String
    )

}
