/*
 * Routes WebView download requests by type: video MIME types open a play page in the same WebView,
 * URLs ending in a listed extension go to the system DownloadManager, and anything else is handed
 * to an external app through an ACTION_VIEW intent. Both the DownloadManager and intent paths
 * first rewrite the WebView's cookies for the target URL and build a Cookie header from them. The
 * DownloadManager path keeps the latest enqueued id in shared state and registers one completion
 * receiver, which removes itself once that id finishes. A separate OkHttp path fetches on an IO
 * coroutine, writes into a Downloads subfolder and reports on the main thread.
 */
package com.elreto.klduanju.utils

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The context must be an Activity whenever storage permission may be missing, because the custom
 * download path casts it to Activity to request that permission.
 */
class WebViewDownloadHelper(
    val context: Context,
    val webView: WebView
) : DownloadListener {

    // 可播放的视频MIME类型列表
    private val videoMimeTypes = setOf(
        "video/mp4",
        "video/webm",
        "video/3gpp",
        "video/quicktime",
        "video/x-matroska"
    )

    /**
     * Each enqueue overwrites this value, so only the most recent download's completion is matched
     * by the receiver.
     */
    private var downloadId: Long = -1L
    /**
     * Prevents a second registration of the same receiver; it is reset when the receiver
     * unregisters itself.
     */
    private var receiverRegistered = false
    // 广播接收器
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent gives a null id, which never equals downloadId. The receiver is only
            // registered after enqueue has set downloadId.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId) {
                Toast.makeText(context, "下载已经完成", Toast.LENGTH_LONG).show()
                // Unregisters through the application context, the same object it was registered
                // on in openCustomDownloader.
                this@WebViewDownloadHelper.context.applicationContext.unregisterReceiver(this)
                receiverRegistered = false
            }
        }
    }

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        // 根据文件类型选择处理方式
        when {
            // The MIME check runs first, so a video/mp4 response is played even when its URL ends
            // in ".mp4". That extension reaches the download path only when the MIME type is not
            // listed, e.g. application/octet-stream.
            isVideoFile(mimeType) -> launchAliPlayer(url)
            isDownloadableFile(url) -> openCustomDownloader(url, userAgent, contentDisposition, mimeType, contentLength)
            else -> openDefaultDownloader(url,userAgent)
        }
    }

    // 判断是否为可播放的视频文件
    private fun isVideoFile(mimeType: String): Boolean {
        // Uses a substring match, so a MIME type with parameters such as "video/mp4; codecs=avc1"
        // still matches, in any letter case.
        return videoMimeTypes.any { mimeType.contains(it, ignoreCase = true) }
    }

    // 系统默认下载
    private fun openDefaultDownloader(url: String,userAgent: String) {
        // 使用统一方法同步Cookie
        val cookieString = syncCrossDomainCookies(webView, url)

//设置启动浏览器的意图，使用系统默认的浏览器下载文件
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            addCategory(Intent.CATEGORY_BROWSABLE)
                // 关键：携带 Cookies 和请求头
            putExtra(
                "com.android.browser.headers",
                Bundle().apply {
                    // cookieString is empty when the WebView holds no cookies for the URL.
                    putString("Cookie", cookieString)
                    putString("User-Agent", userAgent)
                    putString("Referer", webView.url)
                }
            )

            // NEW_TASK lets startActivity work even when context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }


    // 调用阿里播放器
    private fun launchAliPlayer(url: String) {
        // The target URL is encoded so that its own "?" and "&" do not break the videourl query
        // parameter.
        val encodedUrl = AppUtil.encodeUrlParameter(url)
        webView.loadUrl("https://www.shortplay.example/play.php?videourl="+encodedUrl)
    }

    // 自定义下载方案
    private fun openCustomDownloader(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        // 权限检查
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The current download is dropped here, not resumed after the grant, so the user must
            // start it again. Request code 1001 is what the Activity receives in its permission
            // result.
            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
            return
        }

        // 使用统一方法同步Cookie
        val cookieString = syncCrossDomainCookies(webView, url)

        // 使用FileUtil处理文件名
        val filename = FileUtil.extractFilename(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(url.toUri())
            .addRequestHeader("Cookie", cookieString)  //关键：携带登录凭证
            .addRequestHeader("Referer", webView.url) // 携带来源页
            .addRequestHeader("User-Agent", userAgent)
            .addRequestHeader("Origin", Uri.parse(webView.url).let { u -> if (u.host == null) "" else "${u.scheme}://${u.host}" + (if (u.port != -1) ":${u.port}" else "") })
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setAllowedOverRoaming(true) // 允许漫游
            .setAllowedOverMetered(true) // 允许流量
            .setTitle(filename)
            .setDescription("正在下载文件")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the new download's id, which the completion receiver compares against.
        downloadId = downloadManager.enqueue(request)
        if (!receiverRegistered) {
            context.applicationContext.registerReceiver(downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            receiverRegistered = true
        }
        Toast.makeText(context, "下载开始", Toast.LENGTH_SHORT).show()
    }


    // 内置下载器
    private fun openBuiltinDownloader(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        // Page URL and cookies are read here on the calling thread, before work moves to the IO
        // coroutine.
        val referrer = webView.url ?: ""
        val siteCookie = CookieManager.getInstance().getCookie(url) ?: ""

        // This scope is not tied to any lifecycle, so the download continues after the screen is
        // closed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .cookieJar(DiscuzAPI.getCurrCookieJar())
                        .build()
                    val request = Request.Builder()
                        .url(url)
                        .header("Cookie", siteCookie)
                        .header("Referer", referrer)
                        .header("User-Agent", userAgent)
                        .build()
                    // execute() blocks until response headers arrive and throws on connection
                    // failure or timeout; the catch below reports that.
                    client.newCall(request).execute()
                }
                val filename = FileUtil.extractFilename(url, contentDisposition, mimeType)

                // 准备目标文件
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Keeps only the last package segment, e.g. "com.elreto.klduanju" becomes
                // "klduanju", so files land in Downloads/klduanju/.
                val packageName = context.packageName.substringAfterLast('.')
                // If the folder cannot be created, opening the output stream throws, and the catch
                // reports it.
                val targetDir = File(downloadsDir, packageName).apply { if (!exists()) mkdirs() }
                val targetFile = File(targetDir, filename)

                // 执行下载
                response.body?.byteStream()?.use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                // 主线程更新UI并通知媒体扫描
                withContext(Dispatchers.Main) {
                    // Asks the media scanner to index the new file so other apps can see it.
                    MediaScannerConnection.scanFile(
                        webView.context,
                        arrayOf(targetFile.absolutePath),
                        null,
                        null
                    )
                    Toast.makeText(webView.context, "下载完成", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // When the exception has no message, the text ends in "null".
                    Toast.makeText(webView.context, "下载失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * 同步Cookies
     */
    private fun syncCrossDomainCookies(webView: WebView, targetUrl: String):String {
        // Enables cookies and third-party cookies for this WebView on every call, as a side
        // effect.
        val cookieManager = CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // 关键设置：允许第三方Cookie（API 21+）
            setAcceptThirdPartyCookies(webView, true)
        }

        // getCookie returns only name=value pairs, e.g. "a=1; b=2". These split into "a=1" and "
        // b=2". Neither contains "Domain=", so each becomes "a=1; Domain=host; Path=/", which is
        // written back. The returned header is "a=1; b=2".
        val cookieStr= cookieManager.getCookie(targetUrl)
        return if (cookieStr != null) {
            // 1. 分割所有Cookie项
            val cookies = cookieStr.split(";")

            // 2. 提取并重构有效Cookie
            val cleanedCookies = cookies.mapNotNull { cookie ->
                if (!cookie.contains("=")) return@mapNotNull null // 忽略无效项

                // 3. 提取主Cookie内容和Domain
                val (content, domain) = if (cookie.contains("Domain=")) {
                    // Splitting on both markers leaves the cookie text in parts[0] and the domain
                    // value at the start of parts[1].
                    val parts = cookie.split("Domain=", "Path=")
                    Pair(parts[0], parts[1].split(";")[0])
                } else {
                    // 3.1 若无Domain，需手动注入
                    Pair(cookie, targetUrl.toUri().host)
                }
                // 4. 重构为标准格式
                "$content; Domain=$domain; Path=/"
            }
            // 5. 重新设置到CookieManager
            cleanedCookies.forEach { cookieManager.setCookie(targetUrl, it) }

            // The Cookie header: each cookie's name=value, joined by "; ".
            cleanedCookies.joinToString("; ") { it.substringBefore(";").trim() }
        } else {
            ""
        }
    }

    /**
     * Matches only the end of the whole URL, so "file.pdf?x=1" fails and falls through to the
     * external-app path.
     */
    private fun isDownloadableFile(url: String): Boolean {
        val extensions = arrayOf(
            ".pdf", ".doc", ".docx", ".xls", ".xlsx",
            ".ppt", ".pptx", ".zip", ".rar", ".apk",".mp4",".txt"
        )
        return extensions.any { url.endsWith(it, ignoreCase = true) }
    }

}
