// Replaces PictureSelector 2.x's tools.SPUtils: the app's key-value store in SharedPreferences ("" and -1 for a missing key).
package com.luck.picture.lib.tools

import android.content.Context
import android.content.SharedPreferences

class SPUtils private constructor(private val sp: SharedPreferences) {
    fun getString(key: String): String = sp.getString(key, "") ?: ""

    fun getLong(key: String): Long = sp.getLong(key, -1L)

    fun put(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun put(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun clear() = sp.edit().clear().apply()

    companion object {
        fun getInstance(): SPUtils {
            // The running Application, without needing an init call from the app.
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return SPUtils(app.getSharedPreferences("spUtils", Context.MODE_PRIVATE))
        }
    }
}
