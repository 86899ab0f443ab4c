/*
 * Event carrying an optional message string; UPDATE_PERSONAL_INFO is one expected value.
 */
package com.quaranix.zhunong.config

class PersonalEvent(val message: String? = "") {

    companion object{
        const val UPDATE_PERSONAL_INFO = "update_personal_info"
    }
}
