/*
 * Builds a file name for a download from the Content-Disposition header, falling back to the
 * platform's guess from the URL, and replaces characters reserved in paths with underscores.
 * normalizeFilename separately cleans up a raw header value on its own.
 */
package com.elreto.klduanju.utils

import android.webkit.URLUtil
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object FileUtil {

    fun extractFilename(url: String, contentDisposition: String?, mimeType: String?): String {
        // 1. 优先从Content-Disposition获取
        val fromContentDisposition = contentDisposition?.let {
            // Takes the text after the UTF-8 extended filename marker. If that is empty, it uses
            // the text after plain filename= instead, then strips surrounding quotes and treats a
            // blank result as absent.
            it.substringAfter("filename*=utf-8''", "")
                .takeIf { name -> name != it }
                .let { name -> if (name.isNullOrEmpty()) it.substringAfter("filename=", "") else name }
                .removeSurrounding("\"")
                .takeIf { name -> name.isNotBlank() }
        }
        
        // 2. 解码可能的编码字符
        val decodedName = fromContentDisposition?.let {
            URLDecoder.decode(it, StandardCharsets.UTF_8.name())
        }
        
        // 3. 从URL提取文件名
        return (decodedName ?: URLUtil.guessFileName(url, contentDisposition, mimeType).let { 
            // If the guessed name equals the URL's hash code as text, a timestamped name is built
            // instead, with the MIME subtype as the extension. For example, image/png gives
            // file_<millis>.png.
            if (it == url.hashCode().toString()) "file_${System.currentTimeMillis()}${
                mimeType?.substringAfterLast("/")?.let { ".$it" } ?: ""
            }" else it
        }).replace(Regex("[\\\\/:*?\"<>|]"), "_") // 清理非法字符
    }

    fun normalizeFilename(encodedFilename: String): String {
        return try {
            URLDecoder.decode(
                encodedFilename.replace("filename*=utf-8''", "").replace("\"", ""),
                StandardCharsets.UTF_8.name()
            ).replace(Regex("[\\\\/:*?\"<>|]"), "_").replace("%20", " ")
        } catch (e: Exception) {
            "document_${System.currentTimeMillis()}"
        }
    }
}
