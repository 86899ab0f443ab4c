/*
 * Pairs a name with a list of area strings.
 */
package com.quaranix.zhunong.entity

data class CCodePO(
        val area: List<String>,
        val name: String
)
