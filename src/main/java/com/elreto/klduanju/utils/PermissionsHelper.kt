/*
 * Requests the external storage read and write permissions from an activity. It asks only for
 * those not yet granted and makes no request when both are already granted.
 */
package com.elreto.klduanju.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 权限请求帮助类
 */
object PermissionsHelper {
    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    fun request(activity: Activity) {
        val toRequest = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (toRequest.isNotEmpty()) {
            // The results arrive in the activity's onRequestPermissionsResult under request code
            // 100.
            ActivityCompat.requestPermissions(activity, toRequest.toTypedArray(), 100)
        }
    }
}
