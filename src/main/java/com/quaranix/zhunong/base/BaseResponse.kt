/*
 * Envelope fields that typed responses such as BaseData inherit.
 */
package com.quaranix.zhunong.base

/**
 * 所有接口返回的外层：code为200表示成功，msg为服务器的提示文字。
 * Gson不走构造方法，缺少的msg会是null。
 */
open class BaseResponse {
    var code: Int = 0
    var msg: String? = null
}
