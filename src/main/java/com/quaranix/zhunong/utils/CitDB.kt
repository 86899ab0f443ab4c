/*
 * Loads the region list from the province.json asset and parses it with Gson into PCACodePO
 * objects. The single instance is created lazily by the private getter the first time get() reads
 * it, and every getAllData call reads and parses the file again.
 */
package com.quaranix.zhunong.utils

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quaranix.zhunong.entity.PCACodePO

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class CitDB private constructor() {
    companion object {

        private var instance: CitDB? = null
            get() {
                if (field == null) {
                    field = CitDB()
                }
                return field
            }

        private fun setInstance(instance: CitDB) {
            Companion.instance = instance
        }

        fun get(): CitDB {
            val instancet = instance
            if (instancet == null)
                throw NullPointerException()
            else
                return instancet
        }
    }

    fun getAllData(context: Context): List<PCACodePO> {
        val json = getJson(context, "province.json")

        // The anonymous TypeToken subclass keeps the generic List type, so Gson knows the element
        // class.
        val listType = object : TypeToken<List<PCACodePO>>() {

        }.type

        return Gson().fromJson(json, listType)
    }


    /**
     * Lines are joined without line breaks, which JSON tolerates between tokens. An IOException is
     * printed and whatever was read before it is returned, so a missing asset yields an empty
     * string.
     */
    private fun getJson(context: Context, fileName: String): String {
        val stringBuilder = StringBuilder()
        try {
            val assetManager = context.assets
            // The reader uses the platform default charset.
            val bf = BufferedReader(
                InputStreamReader(
                    assetManager.open(fileName)
                )
            )
            var line: String?
            line = bf.readLine()
            while (true) {
                if (line == null) break
                stringBuilder.append(line)
                line = bf.readLine()
            }
            bf.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return stringBuilder.toString()
    }
}
