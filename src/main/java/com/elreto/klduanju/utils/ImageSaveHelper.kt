/*
 * Handles images for the app, and its three methods share no state. saveImageToGallery copies an
 * ImageView's drawable as a bitmap, reserves a JPEG entry in MediaStore, writes into it and
 * reports each outcome with a toast. checkShareAppImageFile looks in the app's files directory for
 * a share image named from an invite code. getBitmapFromUrl downloads a bitmap over HTTP and
 * decodes it.
 */
package com.elreto.klduanju.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import com.elreto.klduanju.views.ShareAppDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 将 ImageView 中的 Bitmap 保存到相册。
 */
object ImageSaveHelper {


    /**
     * @param context        上下文
     * @param imageView      目标 ImageView，须已设置好需要保存的 drawable
     * @param fileName       保存的文件名（不带后缀），默认用时间戳
     */
    fun saveImageToGallery(
        context: Context,
        imageView: ImageView,
        fileName: String = "hivideo_${System.currentTimeMillis()}"
    ) {
        // 1. 从 ImageView 获取 Bitmap
        val drawable = imageView.drawable
        val bitmap: Bitmap = drawable.toBitmap()
        // Compression works on a separate immutable ARGB_8888 copy of the drawable's bitmap.
        val safeBitmap = bitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        ?: run {
            Toast.makeText(context, "无法获取图片", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. 构造 ContentValues，用于插入 MediaStore
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$fileName.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用相对路径并标记为待处理状态
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    android.os.Environment.DIRECTORY_PICTURES
                )
                // IS_PENDING set to 1 keeps the entry hidden from other apps until the finally
                // block sets it back to 0 after writing.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        // 3. 插入数据库并获得 Uri
        val uri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values
        ) ?: run {
            // Without a Uri there is nothing to write to, so the method stops here.
            Toast.makeText(context, "创建文件失败", Toast.LENGTH_SHORT).show()
            return
        }

        // 4. 写入字节
        try {
            // If openOutputStream returns null, nothing is written and no toast is shown.
            resolver.openOutputStream(uri)?.use { out ->
                safeBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // 写入失败，删除占位文件
            resolver.delete(uri, null, null)
            Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // 5. Android 10+ 清除待处理状态
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // values is reused, so clearing it makes the update change only IS_PENDING and not
                // the name, type or path.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
        }
    }


    /**
     * 检测分享图片文件是否存在
     */
    fun checkShareAppImageFile(
        context: Context,
        fileName: String?,
        shareItem: ShareAppDialog.ShareAppItem?
    ): Boolean {
        try {
            // Share images live in the app-specific external files directory, or in internal
            // storage when that directory is unavailable.
            val root = context.getExternalFilesDir(null) ?: context.filesDir
            var fileName = fileName?:""
            if(fileName.isEmpty()){
                // An empty name is derived first from the share item's invite code, then from the
                // user's invite code, in the form <package>.share.<code>.png. For example,
                // com.example with code AB12 gives com.example.share.AB12.png.
                fileName = if (shareItem != null && shareItem.inviteCode.isNotEmpty()) {
                    context.packageName + ".share." + shareItem.inviteCode + ".png"
                } else {
                    val userInfo = DiscuzAPI.getElretoUserInfo()
                    // Only a user with a positive uid and a non-empty invite code yields a name.
                    if (userInfo != null && (userInfo.uid) > 0) {
                        if (!userInfo.inviteCode.isNullOrEmpty()) {
                            context.packageName + ".share." + userInfo.inviteCode + ".png"
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                }
            }
            // An empty name returns false at once, and a name whose file is missing falls through
            // to the final false.
            if (fileName.isNotEmpty()) {
                val file = File(root, fileName)
                if (file.exists()) {
                    return true
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            // Any exception, including one from the user lookup, is logged and reported as not
            // found.
            ElretoLog.d(e.message)
            return false
        }
        return false
    }


    /**
     * 根据图片链接获取Bitmap
     */
    fun getBitmapFromUrl(imageUrl: String): Bitmap? {
        // 建立与链接的连接
        return try {
            var url: URL? = URL(imageUrl)
            // The cast only succeeds for http or https URLs; any other scheme throws, and the
            // outer catch turns that into null.
            var connection: HttpURLConnection? = url!!.openConnection() as HttpURLConnection
            try {
                // 此处是对服务器数据的加载
                connection!!.doInput = true
                connection.connect()
                // 进行输入流的控制
                val input = connection.inputStream
                // decodeStream returns null for data it cannot decode, so null covers both failed
                // downloads and undecodable content.
                input.use { BitmapFactory.decodeStream(it) }
            } finally {
                // disconnect runs whether decoding succeeds or throws.
                connection?.disconnect()
            }
        } catch (e: Exception) {
            // 捕获异常，打印堆栈
            e.printStackTrace()
            null
        }
    }

}
