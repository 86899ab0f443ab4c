/*
 * Models a response whose data field is a list of records, each carrying string fields plus a
 * mutable selection flag.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class SeckillDataBean(val data: ArrayList<SeckillDataInfo>) : BaseResponse(){
    /**
     * Only type, c_store and isselecter are var, and all are constructor properties, so changing
     * them changes this record's equals and hashCode.
     */
    data class SeckillDataInfo(
        val c_active_name: String,
        val c_begin_time: String,
        val c_day: String,
        val c_end_time: String,
        var type: String,
        val c_id: String,
        val goods_id: String,
        val id: String,
        var c_store: String,
        val c_use_integral: String,
        val g_name: String,
        val c_norms: String,
        val c_list_img: String,
        var isselecter: Boolean,

        )
}
