/*
 * Adapts a drama SDK request callback. On success it hands the first drama of a non-empty list to
 * the lambda, and on error it shows a toast and logs the error under the given tag.
 */
package com.elreto.klduanju.utils

import android.content.Context
import android.widget.Toast
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers

class AppUtilRequestDramaCallback(
    private val context: Context, private val tag: String, private val callback: (DJXDrama) -> Unit
) : IDJXService.IDJXCallback<List<DJXDrama?>?> {
    override fun onError(error: DJXError) {
        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show()
        ElretoLog.d(tag, "request failed, code = $error")
    }

    override fun onSuccess(dataList: List<DJXDrama?>?, others: DJXOthers?) {
        // A null list, an empty list or a null first item calls nothing and logs nothing.
        dataList?.takeIf { it.isNotEmpty() }?.first()?.let { data ->
            ElretoLog.d(tag, "request success, $data")
            data.index = dataList[0]?.index ?: 0
            callback(data)
        }
    }
}
