/*
 * Parses a JSON string and converts each element of a top-level array into cls with Gson. Any
 * non-array value yields an empty list, while malformed JSON throws from the parser.
 */
package com.quaranix.zhunong.utils

import com.google.gson.Gson
import com.google.gson.JsonParser

object JsonUtils {

    /**
     * JSON数组转成cls的列表，空或null时为空列表
     */
    fun <T> getObjList(json: String, cls: Class<T>): MutableList<T> {
        val list = ArrayList<T>()
        val element = JsonParser.parseString(json)
        if (element.isJsonArray) {
            element.asJsonArray.forEach { list.add(Gson().fromJson(it, cls)) }
        }
        return list
    }
}
