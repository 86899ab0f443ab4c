/*
 * Models a login response: an optional payload with token, sign and a user's uid and tel.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse

data class OneLogin(val data: UserLogin?) : BaseResponse() {

    data class UserLogin(
            val token: String,
            val sign: String,
            val user: User
    ) {

        data class User(val uid: String, val tel: String)
    }
}
