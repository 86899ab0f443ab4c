/*
 * Models a response whose data holds a header with the express company name and number, plus a
 * list of entries pairing an accept station with a time.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

import java.util.ArrayList

data class WuLiuDataBean(
    val data: Data
) : BaseResponse() {
    data class Data(
        val express: ArrayList<Expres>,
        val header: Header
    )

    data class Header(
        val express_company_name: String,
        val express_num: String
    )

    data class Expres(
        val AcceptStation: String,
        val AcceptTime: String
    )
}
