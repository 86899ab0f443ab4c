/*
 * Immutable holder of the search_et text and isgetdata flag, compared by value.
 */
package com.quaranix.zhunong.entity

data class SortEvent(
        val search_et:String,val isgetdata:Boolean
)
