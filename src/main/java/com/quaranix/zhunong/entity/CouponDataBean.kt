/*
 * Extends BaseResponse with a data payload holding a coupon list and its page value as text.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class CouponDataBean(val data: Data) : BaseResponse() {

    data class Data(val list: ArrayList<Coupon>, val page: String)
    /**
     * Each coupon field, flags and dates included, is held as a String.
     */
    data class Coupon(val can_buy_goods_name: String,
                      val coupon_id: String,
                 val coupon_name: String,
                 val expire_date: String,
                 val goods_id: String,
                 val is_expire: String,
                 val use_state: String
    )
}
