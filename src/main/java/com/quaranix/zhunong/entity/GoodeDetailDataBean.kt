/*
 * Extends BaseResponse with a single goods-detail payload whose fields mix Int, String, a String
 * list and two untyped Any values.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class GoodeDetailDataBean(val data: Data) : BaseResponse() {

    data class Data(val add_time: String,
                    val brown_num: Any,
                    val category: String,
                    val category_child: String,
                    val content: String,
                    val coupon_name: Any,
                    val explain: String,
                    val get_integral: Int,
                    val id: Int,
                    val img_set: ArrayList<String>,
                    val is_fav: Int,
                    val is_realname: Int,
                    val list_img: String,
                    val norms: String,
                    val number: String,
                    val postage: String,
                    val price: String,
                    val type: Int,
                    val unit: String)
}
