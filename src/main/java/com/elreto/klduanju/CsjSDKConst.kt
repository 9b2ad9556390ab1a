/*
 * Holds constant settings and one mutable flag that SplashActivity sets once startup completes.
 */
package com.elreto.klduanju

object CsjSDKConst {
    const val APP_NAME = "快乐短剧"
    const val SDK_SETTINGS_CONFIG = "SDK_Setting_5643896.json"
    const val SMALL_VIDEO_DEFAULT_CHANNEL = "klduanju-default"
    var isStartSuccess = false
    const val SITE_ID = "5643896"
}
