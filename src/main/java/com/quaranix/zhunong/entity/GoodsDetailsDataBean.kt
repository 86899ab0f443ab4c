/*
 * Models a goods-details response: the BaseResponse subclass carries one Data payload, and Data
 * nests a list of GoodsNorm entries. GoodsNorm's ischeck is the only var property, so its
 * selection state can change after construction.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

/**
 *
 * 商品详情
 */

data class GoodsDetailsDataBean(val data: Data) : BaseResponse()
{




    /**
     * Values that look numeric or flag-like, such as price, storge, postage and is_fav, are all
     * typed String, so any arithmetic or comparison needs a conversion first.
     */
    data class Data(
        val add_time: String,
        val brown_num: String,
        val category: String,
        val category_child: String,
        val content: String,
        val coupon_name: String,
        val explain: String,
        val get_integral: String,
        val goods_norms:   ArrayList<GoodsNorm>,
        val id: String,
        val img_set:   ArrayList<String>,
        val is_fav: String,
        val is_realname: String,
        val list_img: String,
        val norms: String,
        val number: String,
        val postage: String,
        val price: String,
        val storge: String,
        val type: String,
        val unit: String,
        val goods_id: String,
        val goods_name: String,
        val user_has_coupon_num: String,
        val user_has_coupon: String
    )


    /*
     *
    *     商品规格
     *
     */
    data class GoodsNorm(
        val c_norms: String,
        var ischeck: Boolean,
        val id: String
    )
}
