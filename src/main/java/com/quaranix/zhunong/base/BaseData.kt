/*
 * Envelope whose untyped data callers must check before casting.
 */
package com.quaranix.zhunong.base

/**
 * data不定类型的返回（Gson解析为Map/List/String）。
 */
class BaseData : BaseResponse() {
    var data: Any? = null
}
