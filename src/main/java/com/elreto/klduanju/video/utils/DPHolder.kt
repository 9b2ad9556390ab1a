package com.elreto.klduanju.video.utils

import android.app.Application
import android.util.Log
import com.elreto.klduanju.CsjSDKConst
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.DPStartEvent
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPSdkConfig
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPWidget

/**
 * Inits and starts the short-video SDK in one call; the start result is sent as DPStartEvent.
 */
object DPHolder {
    private const val TAG: String = "DPHolder"

    fun init(application: Application) {
        val config = DPSdkConfig.Builder().debug(true).build()
        DPSdk.init(application, CsjSDKConst.SDK_SETTINGS_CONFIG, config)
        DPSdk.start(object : DPSdk.StartListener {
            override fun onStartComplete(isSuccess: Boolean, message: String?) {
                Log.d(TAG, "start: $isSuccess, $message")
                Bus.getInstance().sendEvent(DPStartEvent(isSuccess))
            }
        })
    }

    fun isDPStarted(): Boolean = DPSdk.isStartSuccess()

    /**
     * Null while the SDK has not started.
     */
    fun buildDrawWidget(params: DPWidgetDrawParams): IDPWidget? {
        return DPSdk.factory()?.createDraw(params)
    }
}
