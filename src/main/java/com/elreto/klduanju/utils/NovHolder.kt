/*
 * Sets up the Nov SDK in two separate calls, init first and then start. init builds a debug
 * configuration, attaches a privacy controller and a router, and registers them with the
 * application. start reports the SDK's start result through an optional callback.
 */
package com.elreto.klduanju.utils

import android.app.Application
import android.util.Log
import com.elreto.klduanju.settings.YouthModeManager
import com.bytedance.sdk.djx.IDJXPrivacyController
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.NovSdkConfig

object NovHolder {
    private const val TAG: String = "NovHolder"

    fun init(application: Application) {
        doInitTask(application)
    }

    private fun doInitTask(application: Application) {
        val configBuilder =  NovSdkConfig.Builder()
            .debug(true)
            .newUser(true)

        val config: NovSdkConfig = configBuilder.build()
        // Teenager mode is read from YouthModeManager each time the method is called, so it is not
        // fixed at init.
        config.privacyController = object : IDJXPrivacyController() {
            override fun isTeenagerMode(): Boolean {
                return YouthModeManager.isModeEnabled()
            }

            override fun isOnlyICPNumber(): Boolean {
                return super.isOnlyICPNumber()
            }
        }

        // MARK: SDK 初始化前，配置 DJXRouter
        config.router = DJXRouterImpl()

        // The router and privacy controller are set on config before this call, so they are part
        // of the configuration passed in.
        NovSdk.init(application, "SDK_Setting_5643896.json", config)
    }

    fun start(callback: ((Boolean) -> Unit)?) {
        NovSdk.start(object : NovSdk.StartListener {
            override fun onStartComplete(isSuccess: Boolean, message: String?, error: DJXError?) {
                Log.d(TAG, "doInitTask: $isSuccess, $message, $error")

                // The callback receives only the success flag; the message and error are only
                // logged.
                callback?.invoke(isSuccess)

            }

        }
        )
    }

}
