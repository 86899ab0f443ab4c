/*
 * Models a BaseResponse subtype whose data payload nests a list of Integral records alongside a
 * page value.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class IntegralDataBean(
        val data: Data
) : BaseResponse() {
        data class Data(
                val user_integral: String,
                val list: ArrayList<Integral>,
                val page: String
        )

        /**
         * Every field is a String, so numeric-looking values such as change arrive as text.
         */
        data class Integral(
                val addtime: String,
                val change: String,
                val type_state: String,
                val type_intro: String
        )
}
