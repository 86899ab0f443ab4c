/*
 * Keeps login values (token, sign, uid) in one private SharedPreferences file; init must run
 * before any other call, since the store is a lateinit field.
 */
package com.quaranix.zhunong.store

import android.content.Context
import android.content.SharedPreferences

import com.quaranix.zhunong.base.App

/**
 * SharedPreferences存储内容。
 */
object PreferenceUtil {

    private const val SP_NAME = "sp"

    private const val FIRE_BASE_TOKEN = "fire_base_token"

    private lateinit var sp: SharedPreferences

    fun init(application: App) {
        sp = application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Writes synchronously with commit and also copies the token into App.instance.
     */
    fun saveToken(token: String) {
        sp.edit().putString("token", token).commit()
        App.instance.token = token
    }

    /**
     * Returns an empty string when nothing has been saved.
     */
    fun loadToken(): String? {
        return sp.getString("token", "")
    }

    fun saveSign(sign: String) {
        sp.edit().putString("sign", sign).commit()
    }

    fun loadSign(): String? {
        return sp.getString("sign", "")
    }

    fun saveUid(uid: String) {
        sp.edit().putString("uid", uid).commit()
    }

    fun loadUid(): String? {
        return sp.getString("uid", "")
    }

    /**
     * apply writes in the background, unlike the save methods, which commit synchronously.
     */
    fun clear() {
        sp.edit().clear().apply()
    }

    fun clear(key: String) {
        sp.edit().remove(key).apply()
    }


}
