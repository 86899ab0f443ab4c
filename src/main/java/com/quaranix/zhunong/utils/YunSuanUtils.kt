package com.quaranix.zhunong.utils

import java.math.BigDecimal

/**
 * 金额运算，用BigDecimal避免浮点误差（如0.1f不会变成0.10000000149）
 */
object YunSuanUtils {

    fun mul(v1: Number, v2: Number): Double {
        // Going through toString uses the decimal text, so 0.1f counts as 0.1 and not as its
        // binary value.
        return BigDecimal(v1.toString()).multiply(BigDecimal(v2.toString())).toDouble()
    }

    fun add(v1: Number, v2: Number): Double {
        return BigDecimal(v1.toString()).add(BigDecimal(v2.toString())).toDouble()
    }
}
