/*
 * Response model whose payload is one nested DataInfo record of platform contact and agreement
 * fields, added to whatever BaseResponse supplies.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

/**
 * Generated equals, hashCode and copy use only data, so two instances with equal DataInfo compare
 * equal whatever BaseResponse fields hold.
 */
data class BaseDataBean(val data: DataInfo) : BaseResponse() {
    /**
     * All twelve fields are non-null Strings.
     */
    data class DataInfo(
        val platform_tel: String,
        val platform_wx: String,
        val platform_wx_img: String,
        val login_agreement: String,
        val take_agreement: String,
        val secret_agreement: String,
        val service_agreement: String,
        val protocol_agreement: String,
        val refund_agreement: String,
        val pay_agreement: String,
        val receiving_agreement: String,
        val share_url: String
    )
}
