/*
 * Holds a point count as a String, not a number.
 */
package com.quaranix.zhunong.entity

data class PointEvent(
    val pointNum: String
)
