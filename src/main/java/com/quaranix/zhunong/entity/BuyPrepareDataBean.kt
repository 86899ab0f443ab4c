/*
 * Models a response whose data field holds a coupon, one goods record and a list of take
 * addresses, with the whole bean extending BaseResponse.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class BuyPrepareDataBean(val data: Data) : BaseResponse() {

    data class Data(val coupon: Coupon, val goods: Goods, val take_address: ArrayList<TakeAddres>)

    /**
     * Price, postage and integral are typed String, so callers must parse them before doing any
     * arithmetic.
     */
    data class Goods(val goods_name: String, val id: String, val integral: String, val
    list_img: String, val norms: String, val postage: String, val price: String, val type: String, val unit: String)

    data class TakeAddres(val a_address: String, val a_addtime: String, val a_area: String, val a_city: String, val a_name: String, val a_province: String, val a_tel: String, val a_type: String, val a_uid: String, val id: String)

    data class Coupon(
            val num: String,
            val name: String
    )
}
