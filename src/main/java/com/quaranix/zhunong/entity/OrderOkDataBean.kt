/*
 * Carries a response that extends BaseResponse, adding one nested Data record of order fields.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class OrderOkDataBean(
    val `data`: Data
) : BaseResponse() {
    /**
     * Every field is a String, so numeric values such as o_num or o_price must be parsed by
     * callers.
     */
    data class Data(
        val id: String,
        val o_address_id: String,
        val o_addtime: String,
        val o_bid: String,
        val o_gid: String,
        val o_integral: String,
        val o_num: String,
        val o_order_num: String,
        val o_postage: String,
        val o_price: String,
        val o_tatal_money: String,
        val o_uid: String
    )
}
