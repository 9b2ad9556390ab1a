/*
 * Acts as a Picasso target that, once the image loads, draws a QR code for webUrl, merges it onto
 * the image and stores both bitmaps in the caller's Ref holders. It then opens the share flow
 * through AppUtil.shareImage with the given text and title. Nothing is reported when loading fails
 * or the QR code comes back null; the share step simply does not happen.
 */
package com.elreto.klduanju.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.jvm.internal.Ref

class AppUtilShareAppImageTarget(
    private val originalBitmap: Ref.ObjectRef<Bitmap?>,
    private val webUrl: String,
    private val combinedBitmap: Ref.ObjectRef<Bitmap?>,
    private val context: Context,
    private val shareText: String,
    private val shareTitle: String,
) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        val loadedBitmap = bitmap
        if (loadedBitmap != null) {
            originalBitmap.element = loadedBitmap  // 存储原始Bitmap
            // The QR code is 120 * 3 = 360 pixels per side.
            val qrCodeSize = 120 * 3

            // 生成二维码
            val qrCode: Bitmap? = AppUtil.generateQRCode(webUrl, qrCodeSize, qrCodeSize)
            val loadedQrCode = qrCode
            if (loadedQrCode != null) {
                combinedBitmap.element = AppUtil.combineImageAndQRCode(
                    originalBitmap.element ?: throw UninitializedPropertyAccessException("originalBitmap"),
                    loadedQrCode,
                    350
                )
                // Sharing happens only after both the loaded image and the QR code are non-null.
                AppUtil.shareImage(context, combinedBitmap.element!!, shareText, shareTitle)
            }
        }
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

}
