/*
 * Response model extending BaseResponse whose data nests an Order, a User and share_num, with
 * every leaf value a String.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class UserDataBean(
        val data: Data
) : BaseResponse() {


    data class Data(
            val order: Order,
            val user: User,
            val share_num: String
    )

    /**
     * Every Order field is a String, so numeric use needs parsing, and parsing throws on
     * non-numeric text.
     */
    data class Order(
            val after: String,
            val no_pay: String,
            val no_send: String,
            val no_take_goods: String
    )

    /**
     * Like Order, User keeps coupon_count and u_integral as Strings.
     */
    data class User(
            val coupon_count: String,
            val u_headimg: String,
            val u_integral: String,
            val u_nickname: String,
            val u_sex: String,
            val u_state: String,
            val u_tel: String,
            val u_username: String
    )
}
