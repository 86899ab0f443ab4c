/*
 * Checks a Chinese resident ID number of 15 or 18 characters. The province prefix must be in
 * AREA_CODES, and the embedded birth date must parse and fall between 1900 and today. For 18
 * characters, the last character must also match the weighted checksum of the first 17 digits.
 */
package com.quaranix.zhunong.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 身份证号校验（18位和15位）：地区码、出生日期、校验码
 */
object IDCardValidate {

    /** 省级地区码 */
    private val AREA_CODES = setOf(
        "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37",
        "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65",
        "71", "81", "82", "91"
    )

    /** 前17位的加权因子 */
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

    /** 加权和除以11的余数对应的校验码 */
    private val CHECK_CODES = charArrayOf('1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2')

    /**
     * 是否为有效的身份证号
     */
    fun validate_effective(idCard: String): Boolean {
        val id = idCard.trim().uppercase()
        return when (id.length) {
            // Fifteen-digit numbers hold a two-digit year in positions 6–11, so "19" is put in
            // front before the date check. These numbers carry no check character.
            15 -> id.all { it.isDigit() } && id.substring(0, 2) in AREA_CODES && isDate("19" + id.substring(6, 12))
            18 -> {
                // Digits are verified before the sum below, so id[it] - '0' only ever sees 0–9.
                if (!id.substring(0, 17).all { it.isDigit() } || id.substring(0, 2) !in AREA_CODES
                    || !isDate(id.substring(6, 14))) {
                    return false
                }
                // Example: a weighted sum of 189 leaves 189 % 11 = 2, so the last character must
                // be 'X'. The uppercase() call above lets a lower-case x pass.
                val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
                id[17] == CHECK_CODES[sum % 11]
            }
            else -> false
        }
    }

    /**
     * yyyyMMdd是否为1900年以后、今天以前的日期
     */
    private fun isDate(date: String): Boolean {
        val format = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        // Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
        // into the next year.
        format.isLenient = false
        return try {
            val birth = format.parse(date)
            birth != null && date.substring(0, 4).toInt() >= 1900 && !birth.after(Date())
        } catch (e: Exception) {
            false
        }
    }
}
