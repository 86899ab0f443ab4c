/*
 * Models a response payload as nested immutable data classes: HomeDataBean extends BaseResponse
 * and holds one HomeDataInfo, which groups four lists plus one popup and one roll ad. Every leaf
 * field is a non-null String.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

import java.io.Serializable
import java.util.ArrayList

data class HomeDataBean(val data: HomeDataInfo) : BaseResponse() {


    /**
     * The val references cannot be reassigned, yet each ArrayList stays mutable, so list contents
     * can change after construction.
     */
    data class HomeDataInfo(
            val banner: ArrayList<Banner>,
            val goodsList: ArrayList<Goods>,
            val nav: ArrayList<Nav>,
            val popup: Poupup,
            val rollAd: RollAd,
            val middle_banner: ArrayList<MiddleBanner>
    )

    data class Banner(val img: String,
                      val source_id: String,
                      val url: String,
                      val title: String,
                      val type: String)

    /**
     * The only nested class implementing Serializable, so a Poupup can go where
     * java.io.Serializable is required.
     */
    data class Poupup(val img: String,
                      val title: String,
                      val jump_title: String,
                      val res_id: String,
                      val jump: String,
                      val url: String,
                      val id: String
    ) : Serializable

    /**
     * c_price and storge are Strings, so arithmetic on them needs parsing first.
     */
    data class Goods(val c_list_img: String,
                     val c_price: String,
                     val g_name: String,
                     val g_unit: String,
                     val storge: String,
                     val id: String
    )

    data class Nav(val c_list_img: String,
                   val c_name: String,
                   val c_explain: String,
                   val id: String,
                   val type: String
    )

    data class RollAd(val text: String)

    data class MiddleBanner(val img: String,
                            val type: String,
                            val source_id: String,
                            val url: String,
                            val title: String)
}
