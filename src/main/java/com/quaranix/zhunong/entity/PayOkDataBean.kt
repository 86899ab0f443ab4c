/*
 * Extends BaseResponse with a nested Data that carries a single url string.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class PayOkDataBean(
    val data: Data
) : BaseResponse() {
    data class Data(
        val url: String
    )
}
