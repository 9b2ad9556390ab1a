/*
 * Holds one update record that Gson parses from the cached "check_new_app" JSON; name plus version
 * form the APK file name.
 */
package com.elreto.klduanju.utils

data class AppUpdateResponse(val code: Int,
                             val name: String,
                             val version: String,
                             val downloadUrl: String,
                             val versionDesc :String?,
                             val publishTime :String?,
                             val apkMD5 :String?,
                             val deviceOSType :String)
