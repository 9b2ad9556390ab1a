package com.elreto.klduanju.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picker or camera result into a file path.
 */
public final class CameraUtil {

    private CameraUtil() {
    }

    /**
     * A file:// result gives its own path. A content Uri, or the camera's "data" bitmap, is saved
     * as a JPEG into dir and that path is returned. Null when nothing can be read or written.
     */
    public static String getResultPhotoPath(Context context, Intent data, String dir) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri != null && "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File target = new File(folder, "photo_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            if (uri != null) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        return null;
                    }
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                Object extra = data.getExtras() == null ? null : data.getExtras().get("data");
                if (!(extra instanceof Bitmap)) {
                    return null;
                }
                ((Bitmap) extra).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
