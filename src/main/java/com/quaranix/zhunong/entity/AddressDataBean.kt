/*
 * Models a response holding a list of address records, each with contact details, region fields
 * and ids, all stored as strings, and all Serializable.
 */
package com.quaranix.zhunong.entity

import com.quaranix.zhunong.base.BaseResponse
import java.io.Serializable

data class AddressDataBean(
    val data: ArrayList<Data>
) : BaseResponse(), Serializable {
    data class Data(
        val address: String,
        val addtime: String,
        val area: String,
        val city: String,
        val id: String,
        val name: String,
        val province: String,
        val tel: String,
        val type: String,
        val uid: String
    ):Serializable
}
