/*
 * Event carrying an optional message string; UPDATE_ADDRESS is one expected value.
 */
package com.quaranix.zhunong.config

class BaseEvent(val message: String? = "") {

    companion object{
        const val UPDATE_ADDRESS = "update_address"
    }
}
