/*
 * Turns videos and images into bitmaps and compressed square thumbnail bytes. The two
 * generateThumbnail methods read video frames with MediaMetadataRetriever and try up to five
 * times. Each frame is fitted into 1920x1440 by resizeBitmap, and single-colour frames are
 * rejected by isSolidColor. Images come from Picasso, the content resolver or a plain HTTP
 * connection. The byte-array builders pass a frame or image through createSquareThumbnail and then
 * Util.bmpToByteArray, and fall back to the default_thumb drawable stretched to a square when no
 * bitmap is available; the retriever, Picasso and HTTP methods block the calling thread.
 */
package com.elreto.klduanju.uikit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.elreto.klduanju.R;
import com.elreto.klduanju.utils.ElretoLog;
import com.elreto.klduanju.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

public class VideoThumbnailGenerator {
    /**
     * Upper bound on frames tried per video. Sampling also stops at the first frame that is not a
     * single colour, or at any exception.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Bounding box for sampled frames. resizeBitmap fits each frame inside it and keeps the aspect
     * ratio, so smaller frames are enlarged as well.
     */
    private static final int MAX_THUMBNAIL_WIDTH = 1920;
    private static final int MAX_THUMBNAIL_HEIGHT = 1440;

    private static final int WECHAT_THUMBNAIL_WIDTH = 150;
    private static final int WECHAT_THUMBNAIL_HEIGHT = 150;

    /**
     * Samples frames from a path or other string source until one is not a single colour. Returns
     * null when the source cannot be opened, the duration is missing or every attempt yields
     * nothing usable.
     */
    public static Bitmap generateThumbnail(String videoPath) {
        Bitmap thumbnail = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            Random rng = new Random();
            retriever.setDataSource(videoPath);

            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is in milliseconds and getFrameAtTime takes microseconds,
            // hence the factor of 1000. A null or non-numeric duration throws here, the outer
            // catch takes it and the method returns null.
            long videoDuration = Long.parseLong(duration) * 1000L;

            int loc = 0;
            while (loc < MAX_ATTEMPTS && thumbnail == null) {
                try {
                    // The bound is capped at Integer.MAX_VALUE, so random picks only reach about
                    // the first 2,147 seconds. A zero duration makes nextInt throw on the later
                    // passes, and the catch below then ends the loop.
                    long time = loc == 0 ? 0L : rng.nextInt((int) Math.min(videoDuration, Integer.MAX_VALUE));
                    if (loc == 0) {
                        time = 0L; // the first frame of a video
                    }

                    // OPTION_CLOSEST_SYNC returns the sync frame nearest the requested time, so
                    // the frame's timestamp can differ from time. A null frame just moves on to
                    // the next attempt.
                    thumbnail = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (thumbnail != null) {
                        thumbnail = resizeBitmap(thumbnail, MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT);
                        boolean isNull = isSolidColor(thumbnail);
                        // A uniform frame, such as an all-black fade-in, is dropped so the loop
                        // keeps sampling.
                        if (isNull) {
                            thumbnail = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception inside an attempt stops sampling instead of trying another
                    // time, and whatever thumbnail holds at that point is returned.
                    break;
                }
                loc++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every exit path, so the retriever's native resources are freed whether or
            // not a frame was found; an IOException from release is ignored.
            try { retriever.release(); } catch (java.io.IOException ignored) { }
        }
        return thumbnail;
    }

    /**
     * Same sampling as the path overload, but the video is opened through the Context's content
     * resolver. A null or empty Uri returns null before any retriever is created.
     */
    public static Bitmap generateThumbnail(Context context, Uri videoUri) {
        Bitmap thumbnail = null;
        if (videoUri == null || videoUri.toString().isEmpty()) {
            return thumbnail;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            Random rng = new Random();
            retriever.setDataSource(context, videoUri);

            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long videoDuration = Long.parseLong(duration) * 1000L; // microsecond

            int loc = 0;
            while (loc < MAX_ATTEMPTS && thumbnail == null) {
                try {
                    // Here nextInt runs on every pass, including the first. A zero duration
                    // therefore throws before any frame is read, and the method returns null.
                    long time = rng.nextInt((int) Math.min(videoDuration, Integer.MAX_VALUE));
                    if (loc == 0) {
                        time = 0L;
                    }
                    thumbnail = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                    if (thumbnail != null) {
                        thumbnail = resizeBitmap(thumbnail, MAX_THUMBNAIL_WIDTH, MAX_THUMBNAIL_HEIGHT);

                        boolean isNull = isSolidColor(thumbnail);
                        if (isNull) {
                            thumbnail = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                loc++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { retriever.release(); } catch (java.io.IOException ignored) { }
        }
        return thumbnail;
    }

    /**
     * Scales by the smaller of the two side ratios, so the result fits inside maxWidth x maxHeight
     * with the aspect ratio kept. A 3840x2160 frame gives ratios 0.5 and 0.667 and becomes
     * 1920x1080, while 640x480 gives ratio 3 and becomes 1920x1440. The int casts truncate, so a
     * side can come out one pixel short.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        float ratio = Math.min((float) maxWidth / originalWidth, (float) maxHeight / originalHeight);
        int newWidth = (int) (originalWidth * ratio);
        int newHeight = (int) (originalHeight * ratio);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Compares each pixel with the one at (0,0) and returns false at the first difference. Only a
     * uniform bitmap is scanned in full, at one getPixel call per pixel.
     */
    public static boolean isSolidColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int firstPixelColor = bitmap.getPixel(0, 0);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixelColor = bitmap.getPixel(x, y);
                if (pixelColor != firstPixelColor) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Produces a center square of side squareSize. Returns null for a null input, and also when
     * any Bitmap call throws, after logging the message.
     */
    public static Bitmap createSquareThumbnail(Bitmap originalThumbnail, int squareSize) {
        if (originalThumbnail == null) {
            return null;
        }

        int thumbnailWidth = originalThumbnail.getWidth();
        int thumbnailHeight = originalThumbnail.getHeight();

        try {
            // When either side is below squareSize, the image is scaled to cover the square. A
            // 100x300 input at size 150 becomes 150x450, and its center square is then cut out.
            if (thumbnailWidth < squareSize || thumbnailHeight < squareSize) {
                float ratio = Math.max((float) squareSize / thumbnailWidth, (float) squareSize / thumbnailHeight);
                int newWidth = Math.round(thumbnailWidth * ratio);
                int newHeight = Math.round(thumbnailHeight * ratio);

                Bitmap scaledThumbnail = Bitmap.createScaledBitmap(originalThumbnail, newWidth, newHeight, true);

                // After a cover scale, one side is about squareSize and the other is at least
                // that, so this crops unless both already match. For example, a 100x100 input at
                // size 150 scales to exactly 150x150 and is returned without a crop.
                if (scaledThumbnail.getWidth() > squareSize || scaledThumbnail.getHeight() > squareSize) {
                    int offsetX = (scaledThumbnail.getWidth() - squareSize) / 2;
                    int offsetY = (scaledThumbnail.getHeight() - squareSize) / 2;

                    Bitmap croppedBitmap = Bitmap.createBitmap(scaledThumbnail, offsetX, offsetY, squareSize, squareSize);
                    return croppedBitmap;
                } else {
                    return scaledThumbnail;
                }
            } else {
                // Both sides are at least squareSize here, so the largest centered square is cut
                // first and then shrunk. A 1920x1080 frame at size 150 gives a 1080 square
                // starting at x 420, y 0, which is scaled to 150x150.
                int squareDimension = Math.min(thumbnailWidth, thumbnailHeight);

                int startX = (thumbnailWidth - squareDimension) / 2;
                int startY = (thumbnailHeight - squareDimension) / 2;

                Bitmap squareThumbnail = Bitmap.createBitmap(originalThumbnail, startX, startY, squareDimension, squareDimension);

                Bitmap squareThumbnailScalled = Bitmap.createScaledBitmap(squareThumbnail, squareSize, squareSize, true);

                return squareThumbnailScalled;
            }
        } catch (Exception ex) {
            Log.e("VideoThumbnailGenerator", "createSquareThumbnail with exception = " + ex.getMessage());
            return null;
        }
    }

    /**
     * Cover-scales, then center-crops to exactly width x height. A 1920x1080 source into 300x300
     * gives ratio 0.278, a 533x300 scaled image and an x offset of 116. Unlike
     * createSquareThumbnail, exceptions from the Bitmap calls are not caught here.
     */
    public static Bitmap createThumbnail(Bitmap originalThumbnail, int width, int height) {
        if (originalThumbnail == null) {
            return null;
        }

        int thumbnailWidth = originalThumbnail.getWidth();
        int thumbnailHeight = originalThumbnail.getHeight();

        // Cover ratio. The scaled image is no smaller than width x height on either side.
        float ratio = Math.max((float) width / thumbnailWidth, (float) height / thumbnailHeight);
        int newWidth = Math.round(thumbnailWidth * ratio);
        int newHeight = Math.round(thumbnailHeight * ratio);

        Bitmap scaledThumbnail = Bitmap.createScaledBitmap(originalThumbnail, newWidth, newHeight, true);

        int xOffset = (scaledThumbnail.getWidth() - width) / 2;
        int yOffset = (scaledThumbnail.getHeight() - height) / 2;

        Bitmap finalThumbnail = Bitmap.createBitmap(scaledThumbnail, xOffset, yOffset, width, height);
        return finalThumbnail;
    }

    /**
     * Returns compressed bytes for a video's square thumbnail. Falls back to default_thumb
     * stretched to squareSize x squareSize when the Uri is null or empty, or when no usable frame
     * is found.
     */
    public static byte[] createThumbnailByteArray(Context context, Uri videoUri, int squareSize) {
        if (videoUri == null || videoUri.toString().isEmpty()) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
            Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, squareSize, squareSize, true);
            // Only the scaled copy is passed on, so the full-size decoded resource is recycled
            // right away.
            bmp.recycle();
            byte[] compressedThumb = Util.bmpToByteArray(thumbnail, true);
            return compressedThumb;
        }

        Bitmap thumbnail = generateThumbnail(context, videoUri);
        if (thumbnail == null) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
            Bitmap bmpThumb = Bitmap.createScaledBitmap(bmp, squareSize, squareSize, true);
            bmp.recycle();
            byte[] compressedThumb = Util.bmpToByteArray(bmpThumb, true);
            return compressedThumb;
        }

        // The sampled frame is recycled only after createSquareThumbnail has read it. If the crop
        // fails, the null result is handed to Util.bmpToByteArray unchanged.
        Bitmap squareThumbnail = createSquareThumbnail(thumbnail, squareSize);
        thumbnail.recycle();
        byte[] compressedThumbnail = Util.bmpToByteArray(squareThumbnail, true);
        return compressedThumbnail;
    }

    /**
     * Stretches default_thumb to a square without keeping its aspect ratio and returns the
     * compressed bytes. The same steps appear inline as fallbacks in the byte-array builders.
     */
    public static byte[] createDefaultThumbnailByteArray(Context context, int squareSize) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
        Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, squareSize, squareSize, true);
        bmp.recycle();
        byte[] compressedThumb = Util.bmpToByteArray(thumbnail, true);
        return compressedThumb;
    }

    /**
     * Reads the frame nearest the start of a remote video; passing an empty header map to
     * setDataSource lets the retriever fetch the URL. A null or empty URL, or any exception, gives
     * null, and the retriever is released on every path.
     */
    public static Bitmap getNetworkVideoThumbnail(String videoUrl) {
        if (videoUrl != null && !videoUrl.isEmpty()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bitmap;
            try {
                retriever.setDataSource(videoUrl, new HashMap<>());
                bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Exception ex) {
                Log.e("VideoThumbnailGenerator", "getNetworkVideoThumbnail with exception = " + ex.getMessage());
                bitmap = null;
            } finally {
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Same flow as createThumbnailByteArray, but for an image loaded through Picasso. An empty Uri
     * passes this null check, yet obtainNetworkImage returns null for it, so it also ends with the
     * default thumbnail.
     */
    public static byte[] createThumbnailByteArrayByNetworkImage(Context context, Uri imageUri, int squareSize) {
        if (imageUri == null) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
            Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, squareSize, squareSize, true);
            bmp.recycle();
            byte[] compressedThumb = Util.bmpToByteArray(thumbnail, true);
            return compressedThumb;
        }

        Bitmap thumbnail = obtainNetworkImage(context, imageUri);
        if (thumbnail == null) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumb);
            Bitmap bmpThumb = Bitmap.createScaledBitmap(bmp, squareSize, squareSize, true);
            bmp.recycle();
            byte[] compressedThumb = Util.bmpToByteArray(bmpThumb, true);
            return compressedThumb;
        }

        Bitmap squareThumbnail = createSquareThumbnail(thumbnail, squareSize);
        thumbnail.recycle();
        byte[] compressedThumbnail = Util.bmpToByteArray(squareThumbnail, true);
        return compressedThumbnail;
    }

    // obtain a Bitmap from Picasso's network call
    public static Bitmap obtainNetworkImage(Context context, Uri imageUri) {
        if (imageUri == null || imageUri.toString().isEmpty()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // get() loads synchronously; Picasso refuses it on the main thread.
            bitmap = Picasso.get()
                    .load(imageUri)
                    .get();
        } catch (Exception ex) {
            // A failed load, or a call on the main thread, ends up here, and the method then
            // returns null.
            ElretoLog.INSTANCE.d(ex.getMessage());
        }

        return bitmap;
    }

    // obtain local image file Bitmap
    public static Bitmap obtainLocalImage(Context context, Uri imageUri) {
        // Decodes the full image at its original size through the content resolver. A null stream,
        // undecodable data or an IOException such as a missing file all give null, and
        // try-with-resources closes the stream on each path.
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            if (inputStream == null) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            Bitmap resizedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (resizedBitmap == null) {
                return null;
            }
            return resizedBitmap;
        }
        catch (IOException ex) {
            Log.e("VideoThumbnailGenerator", "generateThumbnailByNetworkImage with exception = " + ex.getMessage());
        }
        return null;
    }

    /**
     * Decodes the image from the content resolver, then scales it to fit maxWidth x maxHeight with
     * the aspect ratio kept, enlarging small images too. A 4000x3000 image into 1000x1000 uses
     * factor 0.25 and becomes 1000x750.
     */
    public static Bitmap generateThumbnailByNetworkImage(Context context, Uri imageUri, int maxWidth, int maxHeight) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            if (inputStream == null) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                return null;
            }

            float scaleFactor = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            int newWidth = (int) (bitmap.getWidth() * scaleFactor);
            int newHeight = (int) (bitmap.getHeight() * scaleFactor);

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

            // createScaledBitmap can return the source itself when the size is unchanged. The
            // original is therefore recycled only when a separate bitmap was made.
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }

            return resizedBitmap;
        }
        catch (IOException ex) {
            Log.e("VideoThumbnailGenerator", "generateThumbnailByNetworkImage with exception = " + ex.getMessage());
        }
        return null;
    }

    /**
     * Fetches an image with a blocking HTTP GET and decodes the response body. Any failure is
     * logged and gives null, including a malformed URL, an error status or a call on the main
     * thread; a body that is not an image also gives null.
     */
    public static Bitmap downloadImage(String imageUrl) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            Log.e("ImageDownloader", "Error downloading image: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // Ignore close exception
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

}
