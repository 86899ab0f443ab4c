/*
 * A plain data class of three String fields, with no base class.
 */
package com.quaranix.zhunong.entity

data class Data(val file: String, val hide_pwd: String, val is_update: String)
