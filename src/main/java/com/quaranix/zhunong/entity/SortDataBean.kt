/*
 * Models a serializable response listing records, each holding an untyped son value and a check
 * flag.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse
import java.io.Serializable

data class SortDataBean(val data: ArrayList<Data>) : BaseResponse() , Serializable{

    /**
     * isCheck defaults to false, so callers may leave it out when building a record.
     */
    data class Data(
        val c_name: String, val id: String, val son: Any,var isCheck: Boolean=false):Serializable


    data class Son(val c_name: String, val id: String,var isCheck: Boolean=false):Serializable
}
