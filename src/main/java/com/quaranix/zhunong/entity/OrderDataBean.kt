/*
 * Models a paged order-list response: data holds a list of order rows and a page value, and each
 * row nests refund and cancel details. Every nested class is Serializable, so the whole tree
 * serializes together with the bean.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

import java.io.Serializable
import java.util.ArrayList

data class OrderDataBean(val data: Data) : BaseResponse(), Serializable {


    /**
     * The page value is a String, not a number.
     */
    data class Data(val list: ArrayList<OrderDataInfo>, val page: String) : Serializable


    /**
     * One order row; quantities, prices and states are all Strings, so any arithmetic needs
     * parsing first.
     */
    data class OrderDataInfo(val buy_num: String,
                             val cancel_info: CancelInfo,
                             val cancel_state: String,
                             val goods_name: String,
                             val integral: String,
                             val list_img: String,
                             val order_num: String,
                             val norms: String,
                             val order_id: String,
                             val postage: String,
                             val refund_info: RefundInfo,
                             val refund_state: String,
                             val single_price: String,
                             val state: String,
                             val total_money: String) : Serializable

    /**
     * Refund and cancel details each pair a state with a type, both Strings.
     */
    data class RefundInfo(val r_state: String, val type: String) : Serializable
    data class CancelInfo(val c_state: String, val type: String) : Serializable


}
