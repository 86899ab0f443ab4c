/*
 * Models a BaseResponse subtype whose Data holds a list of Msg entries plus an unread value kept
 * as a String.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class MessageDataBean(
    val data: Data
) : BaseResponse() {
    data class Data(
        val msg: ArrayList<Msg>,
        val unread: String
    )

    /**
     * Only ischeck and read are var, so just these two can be changed after the object is built.
     */
    data class Msg(
        val content: String,
        val g_addtime: String,
        val id: String,
        val img: String,
        val jump: String,
        var ischeck:Boolean,
        val last_time: String,
        val msg_id: String,
        val jump_title: String,
        var read: String,
        val res_id: String,
        val title: String,
        val type: String,
        val uid: String
    )
}
