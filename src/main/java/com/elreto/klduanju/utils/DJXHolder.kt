/*
 * Builds the short-drama SDK config with debug and new-user flags and a privacy controller tied to
 * the app's youth mode, then hands it to DJXSdk.init; start asks the SDK to start and passes only
 * the success flag to an optional callback, while the message and error are just logged.
 */
package com.elreto.klduanju.utils

import android.app.Application
import android.util.Log
import com.elreto.klduanju.CsjSDKConst
import com.elreto.klduanju.settings.YouthModeManager
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.IDJXPrivacyController
import com.bytedance.sdk.djx.model.DJXError

/**
 * Inits and starts the short-drama SDK, in the same way NovHolder does for stories.
 */
object DJXHolder {
    private const val TAG: String = "DJXHolder"

    fun init(application: Application) {
        val config: DJXSdkConfig = DJXSdkConfig.Builder()
            .debug(true)
            .newUser(true)
            .build()
        // Teen mode is read from YouthModeManager on every call.
        config.privacyController = object : IDJXPrivacyController() {
            override fun isTeenagerMode(): Boolean {
                return YouthModeManager.isModeEnabled()
            }
        }
        DJXSdk.init(application, CsjSDKConst.SDK_SETTINGS_CONFIG, config)
    }

    fun start(callback: ((Boolean) -> Unit)?) {
        DJXSdk.start(object : DJXSdk.StartListener {
            override fun onStartComplete(isSuccess: Boolean, message: String?, error: DJXError?) {
                Log.d(TAG, "start: $isSuccess, $message, $error")
                // A null callback is skipped, so the start result then shows only in the log.
                callback?.invoke(isSuccess)
            }
        })
    }
}
