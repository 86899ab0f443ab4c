/*
 * Callback through which a chosen province, city and area are handed back to the listener.
 */
package com.quaranix.zhunong.listener

interface AddressCheckListener {
    fun addressCheck(
        province: String,
        city: String,
        area: String
    )
}
