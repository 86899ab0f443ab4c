/*
 * Pairs a name with its list of CCodePO city entries.
 */
package com.quaranix.zhunong.entity

data class PCACodePO(
    val city: List<CCodePO>,
    val name: String
)
