package com.elreto.klduanju.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elreto.klduanju.R;
import com.elreto.klduanju.login.model.ElretoUserInfo;
import com.elreto.klduanju.uikit.VideoThumbnailGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WXShareUtil {

    private static final String TAG = "WXShareUtil";

    /**
     * Side length in pixels of every thumbnail built here. The image path and the default-drawable
     * fallbacks scale to exactly 150x150; the other paths pass this value to the thumbnail
     * generator.
     */
    private static final int THUMB_SIZE = 150;

    // Picasso holds targets weakly, so each thumbnail's target is kept here until it has loaded.
    private static final Set<Target> thumbTargets = new HashSet<>();

    /**
     * Absolute path of the primary external storage directory, read once when the class is loaded.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static void showToast(Context context, String msgContent) {
        Toast.makeText(context, msgContent, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds a Picasso target to thumbTargets and returns it, so it can be passed straight to
     * into(). Each target removes itself in its first callback, so an entry lasts only until the
     * load succeeds or fails.
     */
    private static Target keepThumbTarget(Target target) {
        thumbTargets.add(target);
        return target;
    }

    /**
     * Reads the msgtype extra and dispatches on it. Only share_webpage_to_wx is acted on. Any
     * other non-empty type shows a toast and does nothing more, and a null intent or missing type
     * returns at once.
     */
    public static void getExtraInfo(Context preContext, IWXAPI currWXAPI, Intent intent) {
        if (intent == null) {
            return;
        }
        String msgType = intent.getStringExtra("msgtype");

        if (msgType != null && !msgType.isEmpty()) {
            showToast(preContext, "WXShareUtil getExtraInfo with msgType = " + msgType);
            switch (msgType) {
                case "share_webpage_to_wx":
                    String webPageUrl = intent.getStringExtra("wechat_share_url");
                    String imgPath = intent.getStringExtra("wechat_share_thumbnail_uri");
                    String shareTitle = intent.getStringExtra("wechat_share_title");
                    String shareDescription = intent.getStringExtra("wechat_share_description");
                    // The scene defaults to 0 when the extra is absent, and it is passed through
                    // to the request unchanged.
                    int currTargetScene = intent.getIntExtra("wechat_share_target_scene", 0);
                    //将网页分享到微信
                    if (webPageUrl != null && !webPageUrl.isEmpty()) {
                        try {
                            // The thumbnail string is parsed only when present, so a missing
                            // thumbnail reaches shareWebPageToWX as null and takes its
                            // default-thumbnail branch. An empty URL is filtered out just above,
                            // so shareWebPageToWX's own empty-URL toast never fires from this
                            // path.
                            shareWebPageToWX(preContext, currWXAPI, Uri.parse(webPageUrl), imgPath != null ? Uri.parse(imgPath) : null, shareTitle, shareDescription, currTargetScene);
                        } catch (Exception e) {
                            Log.d("WXShareUtil", e.getMessage());
                            showToast(preContext, "ShareWebPageToWx with  exception = " + e.getMessage());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 微信分享时需要一个参数来标识此次分享的唯一性
     */
    public static String buildTransaction(final String type) {
        // Appends the current millisecond count to the type. If the clock reads 12345, "img"
        // yields "img12345" and null yields "12345". Two calls with the same type in the same
        // millisecond produce the same string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * File entry point. It decodes the whole file into a bitmap and hands that to the Bitmap
     * overload. A file that exists but cannot be decoded makes decodeFile return null, which the
     * Bitmap overload then reports with the missing-file message.
     */
    public static void sendWechatImageMessage(Context preContext, IWXAPI currWXAPI, File imgFile, int currTargetScene) {
        if (imgFile == null || (!imgFile.exists())) {
            String noImgFileMsg = preContext.getString(R.string.wechat_send_img_file_not_exist);
            Toast.makeText(preContext, noImgFileMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, noImgFileMsg);
            return;
        }

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            sendWechatImageMessage(preContext, currWXAPI, bmp, currTargetScene);

        } catch (Exception e) {
            Toast.makeText(preContext, "Exception occurred while sending WeChat image message: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
        }
    }

    /**
     * Content-URI entry point. The URI counts as existing when a query on it returns at least one
     * row. MediaStore then loads the full bitmap and the Bitmap overload sends it, while load
     * failures land in the catch with a toast.
     */
    public static void sendWechatImageMessage(Context preContext, IWXAPI currWXAPI, Uri imgUri, int currTargetScene) {
        if (imgUri == null || (!isFileExistsByUri(preContext, imgUri))) {
            String noImgFileMsg = preContext.getString(R.string.wechat_send_img_file_not_exist) + " with imgUri = " + imgUri;
            Toast.makeText(preContext, noImgFileMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, noImgFileMsg);
            return;
        }

        try {
            Bitmap imgBitmap = MediaStore.Images.Media.getBitmap(preContext.getContentResolver(), imgUri);
            sendWechatImageMessage(preContext, currWXAPI, imgBitmap, currTargetScene);

        } catch (Exception e) {
            Toast.makeText(preContext, "Exception occurred while sending WeChat image message: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
        }
    }

    /**
     * Sends a bitmap as an image message. The full bitmap goes into the image object and a scaled
     * copy becomes the thumbnail. The caller's bitmap is recycled here, so the caller must not use
     * it after the call.
     */
    public static void sendWechatImageMessage(Context preContext, IWXAPI currWXAPI, Bitmap bmp, int currTargetScene) {
        if (bmp == null) {
            String noImgFileMsg = preContext.getString(R.string.wechat_send_img_file_not_exist);
            Toast.makeText(preContext, noImgFileMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, noImgFileMsg);
            return;
        }
        Bitmap thumbBmp = null;
        try {
            // The image object is created while bmp is still valid, ahead of the recycle call
            // further down.
            WXImageObject imgObj = new WXImageObject(bmp);

            //消息携带描述(WXMediaMessage.description)和缩略图(WXMediaMessage.thumbData)
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            msg.description = "WXImageObject:分享图片描述";

            // The scaling ignores aspect ratio. For example, a 300x600 image becomes 150x150, with
            // its width halved and its height quartered.
            thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            // Recycled only after both the image object and the thumbnail have been derived from
            // it.
            bmp.recycle();

            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = currTargetScene;
            // The boolean returned by sendReq is ignored; only exceptions reach the catch below.
            currWXAPI.sendReq(req);

        } catch (Exception e) {
            Toast.makeText(preContext, "Exception occurred while sending WeChat image message: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
        }
    }

    /**
     * Shares a local video through the system share sheet instead of the SDK. The URI is checked,
     * converted to a FileProvider URI when it is an external-storage document, and sent in an
     * ACTION_SEND intent. The outcome arrives in preActivity's onActivityResult under
     * preActivityResultId.
     */
    public static void shareVideoToWechatBySystem(Activity preActivity, Context preContext, Uri videoUri, int currTargetScene, int preActivityResultId) {
        if (videoUri == null || (!isFileExistsByUri(preContext, videoUri))) {
            String noImgFileMsg = "video file is not existed with videoUri = " + videoUri;
            Toast.makeText(preContext, noImgFileMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, noImgFileMsg);
            return;
        }

        // Only external-storage document URIs are converted; any other URI passes through
        // unchanged. This call sits outside the try below, so an exception from FileProvider
        // leaves this method uncaught.
        Uri videoFileUri = WXShareUtil.getProviderUriFromSysUri(preContext, videoUri);

        if (videoFileUri == null) {
            Toast.makeText(preContext, "video file uri is null with pre video uri =" + videoUri, Toast.LENGTH_LONG).show();
            Log.e(TAG, "video file uri is null");
            return;
        }

        try {
            Intent actionIntent = new Intent(Intent.ACTION_SEND);
            actionIntent.setType("video/*");
            actionIntent.putExtra(Intent.EXTRA_STREAM, videoFileUri);
            // Grants the receiving app temporary read access to the content URI in EXTRA_STREAM.
            actionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Restricts resolution to that one package, so the chooser offers only its activities
            // that accept video sends.
            actionIntent.setPackage("com.tencent.mm");
            Intent chooserIntent = Intent.createChooser(actionIntent, "分享视频到");
            preActivity.startActivityForResult(chooserIntent, preActivityResultId);

        } catch (Exception e) {
            Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
        }
    }

    /**
     * Shares a video by URL, and at least one of the normal and low-bandwidth URLs must be
     * non-empty. Each non-null URL is copied as a string, so a non-null but empty one is copied as
     * "". With a thumbnail URL the request is sent later from the Picasso callback, so this method
     * returns before the send; otherwise it sends before returning.
     */
    public static void sendWechatNetworkVideoMessage(Context currContext, IWXAPI currWXAPI, Uri videoUri, Uri videoLowBandUri, Uri videoThumbUrl, String videoTitle, String videoDescription, int currTargetScene) {
        // The check rejects only when both URLs are missing. For example, an empty videoUri with a
        // non-empty videoLowBandUri passes.
        if ((videoUri == null || videoUri.toString().isEmpty()) && (videoLowBandUri == null || videoLowBandUri.toString().isEmpty())) {
            Toast.makeText(currContext, "sendWechatNetworkVideoMessage: video uri is null", Toast.LENGTH_LONG).show();
            Log.e(TAG, "sendWechatNetworkVideoMessage: video uri is null");
            return;
        }

        try {
            final WXVideoObject videoObject = new WXVideoObject();

            if (videoUri != null) {
                videoObject.videoUrl = videoUri.toString();
            }
            if (videoLowBandUri != null) {
                videoObject.videoLowBandUrl = videoLowBandUri.toString();
            }

            showToast(currContext, "sendWechatNetworkVideoMessage: video uri  = " + videoUri + "; lowBandVideoUri = " + videoLowBandUri);

            // Final so the anonymous target can fill in thumbData and send after this method has
            // returned.
            final WXMediaMessage msg = new WXMediaMessage(videoObject);
            msg.title = videoTitle;
            msg.description = videoDescription;

            if (videoThumbUrl != null && !videoThumbUrl.toString().isEmpty()) {
                // Picasso delivers these callbacks on the main thread. The surrounding try/catch
                // covers only starting the load, not the code that later runs inside the
                // callbacks.
                Picasso.get().load(videoThumbUrl).into(keepThumbTarget(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Removed first, so the target is released even if thumbnail creation
                        // below throws.
                        thumbTargets.remove(this);
                        try {
                            if (bitmap != null) {
                                int thumbSize = THUMB_SIZE; // Adjust the thumbnail size as needed
                                // Create a square thumbnail from the loaded bitmap
                                Bitmap thumbBitmap = VideoThumbnailGenerator.createSquareThumbnail(bitmap, thumbSize);
                                msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);
                            } else {
                                // Create a thumbnail from the video
                                msg.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(currContext, videoUri, THUMB_SIZE);
                            }
                        } catch (Exception e) {
                            // Handle the error
                            Log.e(TAG, "Error creating thumbnail: " + e.getMessage());
                            // Any error while building the thumbnail falls back to the default
                            // thumbnail, and the send below still follows.
                            msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
                        }

                        // Continue with sending the message to WeChat
                        sendVideoMessageToWX(currWXAPI, msg, "video", currTargetScene);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        thumbTargets.remove(this);
                        Log.e(TAG, "sendWechatNetworkVideoMessage with exception =" + e.getMessage());
                        // Falls back to a thumbnail generated from the video URI, rather than the
                        // default image used in the catch above.
                        msg.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(currContext, videoUri, THUMB_SIZE);
                        sendVideoMessageToWX(currWXAPI, msg, "video", currTargetScene);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                }));
            } else {
                // No thumbnail URL: the thumbnail comes from the video URI and the request goes
                // out synchronously.
                msg.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(currContext, videoUri, THUMB_SIZE);
                // Continue with sending the message to WeChat
                sendVideoMessageToWX(currWXAPI, msg, "video", currTargetScene);
            }

        } catch (Exception e) {
            Log.e(TAG, "sendWechatNetworkVideoMessage with exception = " + e.getMessage());
        }
    }

    /**
     * Shared sender for video messages. It builds the request and sets openId only when a
     * non-empty one is found, leaving the field unset otherwise.
     */
    public static void sendVideoMessageToWX(IWXAPI currWXAPI, WXMediaMessage msg, String videoMsgType, int currTargetScene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(videoMsgType);
        req.message = msg;
        req.scene = currTargetScene;

        String openId = getOpenId();
        if (openId != null && !openId.isEmpty()) {
            req.openId = openId;
        }

        currWXAPI.sendReq(req);
    }

    /**
     * Same steps as sendVideoMessageToWX but with no openId.
     */
    public static void sendWebPageMessageToWX(IWXAPI currWXAPI, WXMediaMessage msg, String msgType, int currTargetScene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(msgType);
        req.message = msg;
        req.scene = currTargetScene;
        currWXAPI.sendReq(req);
    }

    public static void sendWechatVideoMessage2(Context preContext, IWXAPI currWXAPI, Uri videoUri, int currTargetScene) {
        if (videoUri == null || (!isFileExistsByUri(preContext, videoUri))) {
            String noImgFileMsg = "video file is not existed with videoUri = " + videoUri;
            Toast.makeText(preContext, noImgFileMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, noImgFileMsg);
            return;
        }

        // Returns the input unchanged when no document id can be read, so such URIs continue as
        // content URIs.
        Uri videoFileUri = WXShareUtil.getFileProtocolUri(preContext, videoUri);

        if (videoFileUri == null) {
            Toast.makeText(preContext, "video file uri is null with pre video uri =" + videoUri, Toast.LENGTH_LONG).show();
            Log.e(TAG, "video file uri is null");
            return;
        }

        Toast.makeText(preContext, "newVideoUri = " + videoFileUri, Toast.LENGTH_LONG).show();

        try {
            String currVideoPath = videoFileUri.toString();

            // Uses the original URI, because the display name is queried from its provider. The
            // default "SharedVideo" applies when that query fails.
            String videoName = WXShareUtil.getNameFromUri(preContext, videoUri);

            WXVideoObject videoObj = new WXVideoObject();
            videoObj.videoUrl = currVideoPath;
            WXMediaMessage msg = new WXMediaMessage(videoObj);
            msg.title = videoName;
            msg.description = "分享视频";

            Bitmap bmp = null;

            bmp = VideoThumbnailGenerator.generateThumbnail(preContext, videoFileUri);
            if (bmp != null) {
                Bitmap thumbBmp = VideoThumbnailGenerator.createSquareThumbnail(bmp, THUMB_SIZE);
                bmp.recycle();
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            } else {
                // Fallback thumbnail: the drawable is decoded, scaled to exactly THUMB_SIZE
                // square, and the decoded original is then recycled.
                Bitmap defaultBitmap = BitmapFactory.decodeResource(preContext.getResources(), R.drawable.default_thumb);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(defaultBitmap, THUMB_SIZE, THUMB_SIZE, true);
                defaultBitmap.recycle();
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }

            SendMessageToWX.Req request = new SendMessageToWX.Req();
            request.transaction = buildTransaction("video");
            request.message = msg;
            request.scene = currTargetScene;

            String openId = getOpenId();
            // Unlike sendVideoMessageToWX, openId is assigned here even when it is null or empty.
            request.openId = openId;

            showToast(preContext, "req = " + request + ";videoPath = " + currVideoPath);
            currWXAPI.sendReq(request);

        } catch (Exception e) {
            Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
        }
    }

    /**
     * Shares a local video as a file-type message. The string form of the converted URI, which is
     * a FileProvider URI for external-storage documents, goes into WXVideoFileObject.filePath. The
     * thumbnail and request steps match sendWechatVideoMessage2.
     */
    public static void sendWechatFileVideoMessage(Context preContext, IWXAPI currWXAPI, Uri videoUri, int currTargetScene) {
        if (videoUri == null || (!isFileExistsByUri(preContext, videoUri))) {
            String noImgFileMsg = "video file is not existed with videoUri = " + videoUri;
            Toast.makeText(preContext, noImgFileMsg, Toast.LENGTH_LONG).show();
            Log.e(TAG, noImgFileMsg);
            return;
        }

        // Same conversion as shareVideoToWechatBySystem: only external-storage document URIs
        // change.
        Uri videoFileUri = WXShareUtil.getProviderUriFromSysUri(preContext, videoUri);
        if (videoFileUri == null) {
            Toast.makeText(preContext, "video file uri is null with pre video uri =" + videoUri, Toast.LENGTH_LONG).show();
            Log.e(TAG, "video file uri is null");
            return;
        }

        Toast.makeText(preContext, "newVideoUri = " + videoFileUri, Toast.LENGTH_LONG).show();

        try {
            String currVideoPath = videoFileUri.toString();

            String videoName = WXShareUtil.getNameFromUri(preContext, videoUri);

            WXVideoFileObject videoObj = new WXVideoFileObject();
            videoObj.filePath = currVideoPath;
            WXMediaMessage msg = new WXMediaMessage(videoObj);
            msg.title = videoName;
            msg.description = "分享视频";

            Bitmap bmp = VideoThumbnailGenerator.generateThumbnail(preContext, videoFileUri);
            if (bmp != null) {
                Bitmap thumbBmp = VideoThumbnailGenerator.createSquareThumbnail(bmp, THUMB_SIZE);
                bmp.recycle();
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            } else {
                Bitmap defaultBitmap = BitmapFactory.decodeResource(preContext.getResources(), R.drawable.default_thumb);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(defaultBitmap, THUMB_SIZE, THUMB_SIZE, true);
                defaultBitmap.recycle();
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }

            SendMessageToWX.Req request = new SendMessageToWX.Req();
            request.transaction = buildTransaction("video");
            request.message = msg;
            request.scene = currTargetScene;

            String openId = getOpenId();
            request.openId = openId;

            showToast(preContext, "req = " + request + ";videoPath = " + currVideoPath);
            currWXAPI.sendReq(request);

        } catch (Exception e) {
            Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
        }
    }

    /**
     * Shares a web page link, with the title and description set exactly as given, including null.
     * The thumbnail is loaded from the image URL through Picasso when one is given, and the
     * default generator is used otherwise. The request goes out from the callback in the first
     * case and synchronously in the second.
     */
    public static void shareWebPageToWX(Context currContext, IWXAPI currWXAPI, Uri webpageUrl, Uri videoThumbUrl, String videoTitle, String videoDescription, int currTargetScene) {
        if (webpageUrl == null || webpageUrl.toString().isEmpty()) {
            Toast.makeText(currContext, "shareWebPageToWX: webpageUrl is null", Toast.LENGTH_LONG).show();
            Log.e(TAG, "shareWebPageToWX: webpageUrl is null");
            return;
        }

        try {
            WXWebpageObject webpageObj = new WXWebpageObject();
            webpageObj.webpageUrl = webpageUrl.toString();

            final WXMediaMessage msg = new WXMediaMessage(webpageObj);
            msg.title = videoTitle;
            msg.description = videoDescription;

            if (videoThumbUrl != null && !videoThumbUrl.toString().isEmpty()) {
                Picasso.get().load(videoThumbUrl).into(keepThumbTarget(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        thumbTargets.remove(this);
                        try {
                            if (bitmap != null) {
                                int thumbSize = THUMB_SIZE; // 调整缩略图大小

                                // 生成正方形缩略图
                                Bitmap thumbBitmap = VideoThumbnailGenerator.createSquareThumbnail(bitmap, thumbSize);
                                msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);
                            } else {
                                // 创建默认的缩略图
                                msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
                            }
                        } catch (Exception e) {
                            // 处理错误
                            Log.e(TAG, "Error creating thumbnail: " + e.getMessage());
                            msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
                        }

                        // 继续发送消息到微信
                        sendWebPageMessageToWX(currWXAPI, msg, "webpage", currTargetScene);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // 处理加载位图失败的情况
                        thumbTargets.remove(this);
                        Log.e(TAG, "Failed to load bitmap: " + e.getMessage());
                        // Both failure paths here use the default thumbnail, unlike the video
                        // sharer, which first tries to build one from the video.
                        msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
                        sendWebPageMessageToWX(currWXAPI, msg, "webpage", currTargetScene);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                }));
            } else {
                // No image URL: default thumbnail and an immediate send.
                msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
                // 继续发送消息到微信
                sendWebPageMessageToWX(currWXAPI, msg, "webpage", currTargetScene);
            }

        } catch (Exception e) {
            Log.e(TAG, "shareWebPageToWX with exception = " + e.getMessage());
        }
    }

    /**
     * Sends plain text with no thumbnail. The text passes through an EditText built on currContext
     * and never attached to a layout. Null or empty input is replaced by the
     * wechat_send_text_default string, and if that also reads back empty, nothing is sent.
     */
    public static void shareTextToWX(Context currContext, IWXAPI currWXAPI, String textToShare, int currTargetScene) {
        EditText editText = new EditText(currContext);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(layoutParams);

        if (textToShare == null || textToShare.isEmpty()) {
            editText.setText(R.string.wechat_send_text_default);
        } else {
            editText.setText(textToShare);
        }

        String text = editText.getText().toString();
        // Reached only when the default string resource resolves to empty text.
        if (text.isEmpty()) {
            return;
        }

        // 初始化一个 WXTextObject 对象，填写分享的文本内容
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        msg.mediaTagName = "快乐短剧";

        // 构造一个 Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); // transaction 字段用于唯一标识一个请求
        req.message = msg;
        req.scene = currTargetScene;

        // 调用 api 接口，发送数据到微信
        currWXAPI.sendReq(req);
    }

    /**
     * Looks up the openId from the stored "openid" token first. When that is null or empty, it
     * falls back to the openid from DiscuzAPI's user info, and the result can still be null or
     * empty when neither source has one.
     */
    public static String getOpenId() {
        String openId = SecurePreferences.getToken("openid");
        if (openId == null || openId.isEmpty()) {
            ElretoUserInfo userInfo = DiscuzAPI.getElretoUserInfo();
            if (userInfo != null) {
                openId = userInfo.getOpenid();
            }
        }
        return openId;
    }

    /**
     * Reads DISPLAY_NAME from the first row the provider returns. It returns "SharedVideo" for a
     * null URI, an empty result, a missing column (getColumnIndexOrThrow throws and the catch
     * absorbs it) or any query failure. The cursor is closed in the finally block.
     */
    public static String getNameFromUri(Context preContext, Uri videoUri) {
        String fileName = "SharedVideo";

        if (videoUri != null) {
            Cursor cursor = null;
            try {
                cursor = preContext.getContentResolver().query(videoUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int displayNameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    fileName = cursor.getString(displayNameIndex);
                }
            } catch (Exception e) {
                Log.e(TAG, "getNameFromUri with exception = " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return fileName;
    }

    /**
     * Extracts a storage-relative path from a document URI's id. "primary:Movies/a.mp4" gives
     * "Movies/a.mp4", and "card:DCIM/b.mp4" gives "DCIM/b.mp4" through
     * getSubstringAfterFirstColon. Non-document URIs give null, and because the volume prefix is
     * dropped, the result alone does not say which volume it came from.
     */
    public static String getProviderPathFromSysUri(Context preContext, Uri fileUri) {
        String filePath = null;

        if (DocumentsContract.isDocumentUri(preContext, fileUri)) {
            String documentId = DocumentsContract.getDocumentId(fileUri);

            if (documentId.startsWith("primary:")) {
                filePath = documentId.substring("primary:".length());
            } else {
                filePath = getSubstringAfterFirstColon(documentId);
            }
        }

        return filePath;
    }

    /**
     * Treats a URI as existing when its provider returns at least one row. Any exception from the
     * query, such as a SecurityException, yields false, and the try-with-resources closes the
     * cursor.
     */
    public static boolean isFileExistsByUri(Context preContext, Uri fileUri) {
        ContentResolver contentResolver = preContext.getContentResolver();
        try (Cursor cursor = contentResolver.query(fileUri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while isFileExistsByUri(),details =  " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns only what follows the first colon, so "a:b:c" gives "b:c" and "a::" gives ":". Null
     * and empty inputs are returned as they are.
     */
    public static String getSubstringAfterFirstColon(String str) {
        if (str != null && !str.isEmpty()) {
            int colonIndex = str.indexOf(':');
            if (colonIndex != -1 && colonIndex + 1 < str.length()) {
                return str.substring(colonIndex + 1);
            }
        }
        // 如果没有找到:或者冒号是最后一个字符，原样返回字符串
        return str;
    }

    /**
     * Maps an external-storage document URI to this app's FileProvider URI. A last segment
     * "primary:Movies/a.mp4" becomes the file Movies/a.mp4 under the primary external storage
     * directory, whatever the volume prefix. The authority is the package name plus
     * ".fileprovider"; a declared provider must cover that path, or getUriForFile throws
     * IllegalArgumentException. Other URIs, and segments without a colon, are returned unchanged,
     * and a null URI throws at getScheme.
     */
    public static Uri getProviderUriFromSysUri(Context preContext, Uri contentUri) {
        Uri currVideoFileUri;
        if ("content".equals(contentUri.getScheme()) && "com.android.externalstorage.documents".equals(contentUri.getAuthority())) {
            // 从URI的最后一段获取文档ID
            String documentId = contentUri.getLastPathSegment();

            Toast.makeText(preContext, "document id =" + documentId, Toast.LENGTH_LONG).show();

            if (documentId != null && documentId.contains(":")) {
                // 获取相对路径部分
                String selectedFile = documentId.substring(documentId.indexOf(':') + 1);

                Toast.makeText(preContext, "selectedFile =" + selectedFile, Toast.LENGTH_LONG).show();

                // 创建一个File对象，表示选定的文件
                File file = new File(Environment.getExternalStorageDirectory(), selectedFile);

                // 使用FileProvider生成文件的Uri
                currVideoFileUri = FileProvider.getUriForFile(preContext, preContext.getPackageName() + ".fileprovider", file);

                return currVideoFileUri;
            }
        }

        currVideoFileUri = contentUri;

        return currVideoFileUri;
    }

    public static Uri getFileProtocolUri(Context preContext, Uri contentUri) {
        Uri fileProtocolUri;
        if (contentUri != null && "content".equals(contentUri.getScheme())) {
            String documentId = null;

            Cursor cursor = null;
            try {
                cursor = preContext.getContentResolver().query(contentUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                    documentId = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                Log.e(TAG, "getFileProtocolUri with exception = " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (documentId != null && documentId.contains(":")) {
                // 获取相对路径部分
                String relativePath = documentId.substring(documentId.indexOf(':') + 1);
                String volumeId = documentId.substring(0, documentId.indexOf(':'));
                File volumeRoot = "primary".equalsIgnoreCase(volumeId) ? Environment.getExternalStorageDirectory() : new File("/storage", volumeId);
                // 创建一个File对象，表示选定的文件
                File file = new File(volumeRoot, relativePath);
                // 获取File对象的绝对路径
                String absolutePath = file.getAbsolutePath();
                // 转换为文件协议的Uri
                fileProtocolUri = Uri.parse("file://" + absolutePath);
                return fileProtocolUri;
            }
        }

        fileProtocolUri = contentUri;
        return fileProtocolUri;
    }

    public static void initShareVideoIntent(Activity activity, String packageName, Uri videoFileUri, int videoIntentId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");

        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (!resolveInfoList.isEmpty()) {
            boolean found = false;

            // Find the specific target application (e.g., QQ or Weixin)
            for (ResolveInfo res : resolveInfoList) {
                if (res.activityInfo.name.contains(packageName)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "subject");
                    intent.putExtra(Intent.EXTRA_TEXT, "description");
                    intent.putExtra(Intent.EXTRA_STREAM, videoFileUri);
                    // setClassName pins the exact matched activity, whereas setPackage alone would
                    // let any of that package's matching activities handle the intent.
                    intent.setPackage(res.activityInfo.packageName);
                    intent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
                    found = true;
                    break; // Stop searching once the target application is found
                }
            }

            if (!found) {
                // Target application not found
                return;
            }

            // Send the intent with the found target application
            Intent chooserIntent = Intent.createChooser(intent, "分享视频到");
            activity.startActivityForResult(chooserIntent, videoIntentId);
        }
    }
}
