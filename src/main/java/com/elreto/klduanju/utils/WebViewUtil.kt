/*
 * Reloads a WebView's current address, optionally stamped with the current time as a refreshtime
 * query parameter and tagged with event=logout when the event is a LogoutEvent; load failures are
 * logged, not thrown.
 */
package com.elreto.klduanju.utils

import android.webkit.WebView
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.LogoutEvent

object WebViewUtil {

    fun safeLoadWithRefreshTime(webview: WebView, isRefresh: Boolean, event: BusEvent?) {
        // When the WebView has no current URL, nothing is loaded.
        webview.url?.trim()?.let { originalUrl ->
            // 处理 URL，追加 refreshtime 参数
            val separator = if (originalUrl.contains("?")) "&" else "?"
            val urlWithRefreshTime = "$originalUrl${separator}refreshtime=${System.currentTimeMillis()}"

            try {
                if (isRefresh) {
                    // refreshtime 之后已有查询参数，用 & 连接
                    webview.loadUrl(urlWithRefreshTime + if (event is LogoutEvent) "&event=logout" else "")
                } else {
                    webview.loadUrl(originalUrl + if (event is LogoutEvent) "${separator}event=logout" else "")
                }
            } catch (e: Exception) {
                // 记录错误日志
                ElretoLog.e("UrlUtils", "Failed to load URL: $urlWithRefreshTime", e)
            }
        }
    }
}
