package com.elreto.klduanju.utils

import android.content.Context
import com.elreto.klduanju.CsjSDKConst
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk

/**
 * Holds the ad SDK: init with the app id, then start; get() gives its ad manager.
 */
object CsjAdHolder {

    fun init(appId: String, context: Context) {
        val config = TTAdConfig.Builder()
            .appId(appId)
            .appName(CsjSDKConst.APP_NAME)
            .build()
        TTAdSdk.init(context, config)
    }

    fun start(callback: TTAdSdk.Callback) {
        TTAdSdk.start(callback)
    }

    fun get(): TTAdManager = TTAdSdk.getAdManager()
}
