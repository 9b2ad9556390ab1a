/*
 * Records whether a drama parameter check succeeded by setting a shared BooleanRef to true on
 * success. Errors show a toast and are logged, leaving the flag unchanged.
 */
package com.elreto.klduanju.utils

import android.content.Context
import android.widget.Toast
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXLock
import com.bytedance.sdk.djx.model.DJXOthers
import kotlin.jvm.internal.Ref

class AppUtilVerifyDramaParamsCallback(
    private val tag : String, private val isVerified:Ref.BooleanRef, private val context: Context
) : IDJXService.IDJXCallback<DJXLock> {
    override fun onSuccess(data: DJXLock?, others: DJXOthers?) {
        ElretoLog.d(tag, "request success, data = $data")
        // This callback only ever sets the flag to true and never sets it back to false.
        isVerified.element = true
    }
    override fun onError(error: DJXError) {
        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show()
        ElretoLog.d(tag, "request failed, code = $error")
    }
}
