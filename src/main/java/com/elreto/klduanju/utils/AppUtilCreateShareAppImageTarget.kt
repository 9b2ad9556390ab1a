/*
 * Receives a Picasso image load, draws a QR code for webUrl, merges it with the loaded image and
 * saves the result as a PNG file for sharing, then reports the outcome through callback. The
 * loaded and merged bitmaps are written into the two Ref holders, so whoever created those holders
 * can read them after the load completes. A null image, a null QR code or a null save result each
 * end in callback.onError(null), and only a non-null save result leads to onSuccess.
 */
package com.elreto.klduanju.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.jvm.internal.Ref

class AppUtilCreateShareAppImageTarget(
    private val originalBitmap: Ref.ObjectRef<Bitmap?>,
    private val webUrl: String,
    private val combinedBitmap: Ref.ObjectRef<Bitmap?>,
    private val context: Context,
    private val inviteCode: String,
    private val callback: Callback?,
) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        val loadedBitmap = bitmap
        if (loadedBitmap != null) {
            originalBitmap.element = loadedBitmap  // 存储原始Bitmap
            // The QR code is requested as a square of 180 * 3 = 540 pixels per side.
            val qrCodeSize = 180 * 3

            // 生成二维码
            val qrCode: Bitmap? = AppUtil.generateQRCode(webUrl, qrCodeSize, qrCodeSize)
            val loadedQrCode = qrCode
            if (loadedQrCode != null) {
                // The merged image replaces combinedBitmap.element, and the third argument
                // evaluates to 100 * 3 = 300.
                combinedBitmap.element = AppUtil.combineImageAndQRCode(
                    originalBitmap.element ?: throw UninitializedPropertyAccessException("originalBitmap"),
                    loadedQrCode,
                    100 * 3
                )

                // 保存图片到本地（用于分享）
                val fileName = "${context.packageName}.share.${inviteCode}.png"
                // When saving returns null, the method reports an error with no exception and
                // returns.
                AppUtil.saveBitmapToFile(
                    context, combinedBitmap.element!!, fileName
                ) ?: run {
                    callback?.onError(null)
                    return
                }
                // The return stops the trailing onError from also firing after a successful save.
                callback?.onSuccess()
                return
            }
        }
        // Reached when Picasso delivered a null bitmap or generateQRCode returned null.
        callback?.onError(null)
    }

    /**
     * Picasso's exception is passed to the callback first, then logged under the tag AppUtil.
     */
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        callback?.onError(e)
        Log.d("AppUtil", e.toString())
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

}
