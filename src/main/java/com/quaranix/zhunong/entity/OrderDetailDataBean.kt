/*
 * Models the payload of an order-detail response as nested immutable data classes. Data groups one
 * Goods, one Order and one Header, and Order in turn holds its cancel, coupon, refund and
 * delivery-address records.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

/**
 * The whole payload sits under the single property data, alongside whatever BaseResponse
 * contributes.
 */
data class OrderDetailDataBean(
    val `data`: Data
) : BaseResponse() {
    data class Data(
        val goods: Goods,
        val order: Order,
        val header:Header
    )

    /**
     * Price, postage and points are Strings here too, so callers must parse them before doing
     * arithmetic.
     */
    data class Goods(
        val goods_name: String,
        val id: String,
        val integral: String,
        val list_img: String,
        val norms: String,
        val postage: String,
        val price: String,
        val unit: String
    )

    /**
     * Every amount, count, time and state is a String, so comparisons or totals need explicit
     * parsing first.
     */
    data class Order(
        val addtime: String,
        val business_explain: String,
        val buy_num: String,
        val cancel_info: CancelInfo,
        val order_num: String,
        val cancel_state: String,
        val coupon: Coupon,
        val integral: String,
        val order_state: String,
        val pay_time: String,
        val refund_info: RefundInfo,
        val refund_state: String,
        val send_time: String,
        val single_postage: String,
        val single_price: String,
        val take_address: TakeAddress,
        val take_time: String,
        val total_price: String,
        val user_explain: String
    )

    data class CancelInfo(
        val c_state: String,
        val type: String
    )

    data class Coupon(
        val list_img: String,
        val name: String
    )

    data class RefundInfo(
        val r_state: String,
        val type: String
    )

    /**
     * Holds the receiver's name and phone plus the address split into province, city, area and
     * detail.
     */
    data class TakeAddress(
        val a_address: String,
        val a_area: String,
        val a_city: String,
        val a_name: String,
        val a_province: String,
        val a_tel: String
    )
    data class Header(
        val intro : String, val last_time: String
    )
}
