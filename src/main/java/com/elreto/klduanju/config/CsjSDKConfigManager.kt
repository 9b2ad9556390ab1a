/*
 * Loads the SDK settings JSON from the app assets and keeps the parsed model; initialize must run
 * before config is read, or reading it throws.
 */
package com.elreto.klduanju.config

import android.content.Context
import com.google.gson.Gson

object CsjSDKConfigManager {

    lateinit var config: CsjSDKConfig
        private set

    fun initialize(context: Context) {
        val gson = Gson()
        val assetManager = context.assets
        try {
            val inputStream = assetManager.open("SDK_Setting_5643896.json")
            val jsonString = inputStream.bufferedReader().use { it.readText() }
            config = gson.fromJson(jsonString, CsjSDKConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            throw RuntimeException("Failed to initialize CsjSDKConfig from assets", e)
        }
    }


}
