/*
 * Formats millisecond timestamps with a given pattern in the China locale, and builds a list of
 * consecutive day labels starting from today.
 */
package com.quaranix.zhunong.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object MyDateUtils {

    /**
     * 毫秒时间按pattern格式化
     */
    fun getTime(time: Long, pattern: String): String {
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(time))
    }

    /**
     * 从今天开始num天的日期，如"08月12日"
     */
    fun getSevendate(num: Int): ArrayList<String> {
        val list = ArrayList<String>()
        val calendar = Calendar.getInstance()
        for (i in 0 until num) {
            list.add(getTime(calendar.timeInMillis, "MM月dd日"))
            // Calendar.add carries over month and year ends. A num of zero or less returns an
            // empty list.
            calendar.add(Calendar.DATE, 1)
        }
        return list
    }
}
