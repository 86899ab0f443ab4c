/*
 * Models a paged response: a list of per-user records, a page value, and a user's point and level
 * name.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class YaoQingDataBean(
    val data: Data
) : BaseResponse() {
    data class Data(
        val list: List<YaoQingData>,
        val page: String,
        val user: User
    )

    /**
     * Every field is a String, including id, point and the creation time, so callers convert them
     * as needed.
     */
    data class YaoQingData(
        val id: String,
        val l_name: String,
        val point: String,
        val u_create_time: String,
        val u_headimg: String,
        val u_nickname: String,
        val u_sex: String,
        val u_tel: String
    )

    data class User(
        val point: String,
        val level_name: String
    )
}
