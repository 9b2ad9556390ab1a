package com.elreto.klduanju.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.elreto.klduanju.task.model.SeriesTaskItem;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Bitmap and message helpers for the WeChat share code, and a series-task sum.
 */
public final class Util {

    private Util() {
    }

    /**
     * JPEG bytes of the bitmap; with needRecycle the bitmap is recycled afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Decodes the image file scaled down to about width x height; with crop it fills and
     * centre-crops to exactly that size, otherwise it fits inside it. Null if it cannot be read.
     */
    public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
        if (path == null || height <= 0 || width <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        double ratioW = options.outWidth / (double) width;
        double ratioH = options.outHeight / (double) height;
        double ratio = crop ? Math.min(ratioW, ratioH) : Math.max(ratioW, ratioH);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, (int) ratio);
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        int newW = Math.max(1, (int) Math.round(ratioW * width / ratio));
        int newH = Math.max(1, (int) Math.round(ratioH * height / ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, newW, newH, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        if (!crop) {
            return scaled;
        }
        int x = Math.max(0, (scaled.getWidth() - width) / 2);
        int y = Math.max(0, (scaled.getHeight() - height) / 2);
        Bitmap cropped = Bitmap.createBitmap(scaled, x, y, Math.min(width, scaled.getWidth()), Math.min(height, scaled.getHeight()));
        if (cropped != scaled) {
            scaled.recycle();
        }
        return cropped;
    }

    public static void showToast(Context context, String msg) {
        TToast.show(context, msg);
    }

    /**
     * Sum of the bonuses of the series nodes whose key (a progress number) is at most progress.
     */
    public static int calculateSumForKeyLessThanOrEqual(Map<String, SeriesTaskItem> items, int progress) {
        int sum = 0;
        for (Map.Entry<String, SeriesTaskItem> entry : items.entrySet()) {
            try {
                if (Integer.parseInt(entry.getKey().trim()) <= progress && entry.getValue() != null) {
                    sum += entry.getValue().getBonus();
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return sum;
    }
}
