/*
 * Pretty-prints JSON with one shared Gson instance. One overload serialises any object, and the
 * other parses a JSON string and rewrites it indented. Null, empty or failing input gives an empty
 * string.
 */
package com.elreto.klduanju.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement

object JsonFormat {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    // 对象格式化方法
    fun format(obj: Any?): String {
        if (obj == null) return ""
        return try {
            gson.toJson(obj)
        } catch (e: Exception) {
            ""
        }
    }
    fun format(json: String?): String {
        return if (json.isNullOrEmpty()) {
            ""
        } else {
            try {
                val parsed = gson.fromJson(json, JsonElement::class.java)
                gson.toJson(parsed)
            } catch (e: Exception) {
                ""
            }
        }
    }

}
