/*
 * Runs a load, merge and share flow with a fixed 240-pixel QR code and 100 as the merge argument.
 * The loaded bitmap goes into originalBitmap and the merged one into combinedBitmap, then
 * AppUtil.shareImage sends the merged image with shareText and shareTitle.
 */
package com.elreto.klduanju.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.jvm.internal.Ref

class AppUtilSharePosterImageTarget(
    private val originalBitmap: Ref.ObjectRef<Bitmap?>,
    private val webUrl: String,
    private val combinedBitmap: Ref.ObjectRef<Bitmap?>,
    private val context: Context,
    private val shareText: String,
    private val shareTitle: String,
) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        val loadedBitmap =  bitmap
        // A null bitmap or a null QR code ends the load silently, with no share and no callback.
        if (loadedBitmap != null) {
            originalBitmap.element = loadedBitmap  // 存储原始Bitmap

            // 生成二维码
            val qrCode: Bitmap? = AppUtil.generateQRCode(webUrl, 240, 240)
            val loadedQrCode = qrCode
            if (loadedQrCode != null) {
                combinedBitmap.element = AppUtil.combineImageAndQRCode(
                    originalBitmap.element ?: throw UninitializedPropertyAccessException("originalBitmap"),
                    loadedQrCode,
                    100
                )
                AppUtil.shareImage(context, combinedBitmap.element!!, shareText, shareTitle)
            }
        }
    }
    /**
     * Load failures are ignored, so the Ref holders stay as they were and no share starts.
     */
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

    }

}
