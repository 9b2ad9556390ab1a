/*
 * Shares a web page through the system chooser as text of title, description and link, optionally
 * with a preview image fetched from a URL. The download runs on a single background thread and its
 * result is posted to the main thread, where the bitmap is saved to a cache file and exposed
 * through a FileProvider URI before the intent starts. Download and save failures fall back to a
 * text-only share, while a missing network only reports an error.
 */
package com.elreto.klduanju.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AdvancedWebPageSharer(private val context: Context) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Returns results to the main thread, where the intent and toasts are started.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun shareWebPage(
        title: String,
        url: String,
        description: String,
        imageUrl: String?,
        onError: ((String) -> Unit)? = null
    ) {
        // An absent image URL skips the network check and shares text right away.
        if (imageUrl.isNullOrEmpty()) {
            launchShareIntent(title, url, description, null)
            return
        }

        // Offline, the caller only gets the error callback and nothing is shared.
        if (!isNetworkAvailable()) {
            onError?.invoke("网络不可用")
            return
        }

        executor.execute {
            try {
                val bitmap = downloadImage(imageUrl)
                handler.post {
                    if (bitmap != null) {
                        // A failure saving the file or building the URI degrades to a text-only
                        // share.
                        val uri = try {
                            saveBitmapAndGetUri(bitmap)
                        } catch (e: Exception) {
                            null
                        }
                        launchShareIntent(title, url, description, uri)
                    } else {
                        launchShareIntent(title, url, description, null)
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    onError?.invoke("图片下载失败: ${e.localizedMessage}")
                    launchShareIntent(title, url, description, null)
                }
            }
        }
    }

    /**
     * Yields null for any exception, a non-200 status or undecodable data, so callers read null as
     * no image.
     */
    private fun downloadImage(url: String): Bitmap? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5000
                connection.readTimeout = 10000
                connection.connect()
                if (connection.responseCode == 200) {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } else {
                    null
                }
            } finally {
                // In finally so the connection is released even when decoding throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetworkInfo
        return net != null && net.isConnected
    }

    private fun launchShareIntent(
        title: String,
        url: String,
        description: String,
        imageUri: Uri?
    ) {
        val cleanText = "$title\n$description\n$url"

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, cleanText)
            putExtra(Intent.EXTRA_SUBJECT, title)
            imageUri?.let {
                putExtra(Intent.EXTRA_STREAM, it)
                type = "image/*"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } ?: run {
                type = "text/plain"
            }
        }

        try {
            // A missing share target shows a short toast instead of crashing.
            context.startActivity(Intent.createChooser(shareIntent, "分享: $title"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "没有找到可用的分享应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveBitmapAndGetUri(bitmap: Bitmap): Uri {
        // Prefers the external cache and falls back to the internal one; the millisecond timestamp
        // separates files from successive shares.
        val file = File(context.externalCacheDir ?: context.cacheDir, "share_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }
        // The authority must match a configured FileProvider or this throws, which the caller
        // turns into a null URI.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }
}
