/*
 * Response model extending BaseResponse whose data is a mutable ArrayList of Data entries, each
 * with fields that are all Strings, price included.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

import java.util.ArrayList

data class SortGoodsDataBean(
        val data: ArrayList<Data>
) : BaseResponse(){
    data class Data(
            val c_list_img: String,
            val c_price: String,
            val g_name: String,
            val g_unit: String,
            val id: String
    )
}
