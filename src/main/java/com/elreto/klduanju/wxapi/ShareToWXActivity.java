/*
 * Builds share requests for the WeChat open SDK and sends them. It covers images, local and
 * network videos, web pages and text. Buttons in the layout either send fixed content or open a
 * system picker. onActivityResult then routes the picked URI by request code to a sender. Each
 * sender checks its input and turns content URIs into forms WeChat can read. It then attaches a
 * 150-pixel thumbnail, wraps the message in a SendMessageToWX.Req with a timestamped transaction
 * id, and passes it to api.sendReq. The api object created in onCreate and the scene in
 * mTargetScene are shared by all of these paths. Network thumbnails load asynchronously through
 * Picasso, so those sends happen inside the load callbacks.
 */
package com.elreto.klduanju.wxapi;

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
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elreto.klduanju.R;
import com.elreto.klduanju.uikit.VideoThumbnailGenerator;
import com.elreto.klduanju.utils.CameraUtil;
import com.elreto.klduanju.utils.DiscuzAPI;
import com.elreto.klduanju.utils.SecurePreferences;
import com.elreto.klduanju.utils.Util;
import com.elreto.klduanju.wxapi.model.WXAccessTokenBean;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;

public class ShareToWXActivity extends Activity {
    private static final String TAG = "ShareToWXActivity";

    /**
     * Edge length in pixels passed to every thumbnail builder here. Images and fallback thumbnails
     * are scaled to 150×150, and loaded or extracted frames are squared to it by
     * VideoThumbnailGenerator.
     */
    private static final int THUMB_SIZE = 150;
    // Picasso holds targets weakly, so the thumbnail's target is kept here until it has loaded.
    private Target thumbTarget;
    /**
     * Resolved once when the class loads. Request code 257 hands it, plus "/tencent/", to
     * CameraUtil.getResultPhotoPath.
     */
    private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Request codes that onActivityResult switches on. RESULT_SHARE_VIDEO_BY_SYS is also passed as
     * the request code by the system share paths, so it shows up there as a request code as well.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1010;
    private static final int REQUEST_CODE_SHARE_VIDEO_BY_SYS = 1020;
    private static final int RESULT_SHARE_VIDEO_BY_SYS = 1021;
    private static final int REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX = 1022;
    private static final int RESULT_SHARE_FILE_VIDEO_BY_WX = 1023;

    /**
     * Shared by both picker buttons when they ask for READ_EXTERNAL_STORAGE.
     */
    private static final int REQUEST_CODE_PERMISSION = 1000;


    /**
     * Created in onCreate. Every SDK send in this class goes through it, so no sender may run
     * before onCreate.
     */
    private IWXAPI api;

    /*授权之后的参数*/
    private String accessToken; //普通用户调用其他接口的凭证
    private String refreshToken; //accessToken过期后，刷新accessToken的凭证
    private String scope;
    private String user_openId;
    private String user_unionId;
    private int expiredDuration = 7200; // in second

    /**
     * Scene for messages sent from the buttons and pickers. It starts as a chat session and
     * changes only through onRadioButtonClicked or setTargetScene.
     */
    private int mTargetScene = SendMessageToWX.Req.WXSceneSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The third argument, false, turns off the SDK's signature check.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

        setContentView(R.layout.wechat_send_to_wx);

        // Must run after setContentView, because it looks up the buttons with findViewById.
        initView();
    }

    private void initView(){
        // Asks for storage read permission if it is missing, but opens the picker without waiting
        // for the answer. The picked image comes back in onActivityResult under
        // REQUEST_CODE_PICK_IMAGE.
        findViewById(R.id.send_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(ShareToWXActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ShareToWXActivity.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_CODE_PERMISSION);
                }
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);

                //实际执行分享
                File imgFile = new File(Environment.getExternalStorageDirectory(), "/DCIM/test.png");
                sendWechatImageMessage(ShareToWXActivity.this, imgFile, mTargetScene);
            }
        });

        findViewById(R.id.send_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a network video right away with no low-band URL. The thumbnail is fetched
                // from the given image URL before sending.
                sendWechatNetworkVideoMessage(ShareToWXActivity.this,
                        Uri.parse("https://www.bilibili.com/video/BV1jTzGYNEwu/?share_source=copy_web&vd_source=a6a09cd6a03a44cefd6a901c63212145"),
                        null,
                        Uri.parse("https://www.shortdrama.example/template/nex_beauti_200202/neoconex/index/slider3.png"),
                        "TestVideo Name", "TestVideoDescription",
                        mTargetScene);

                if (ContextCompat.checkSelfPermission(ShareToWXActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ShareToWXActivity.this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_CODE_PERMISSION);
                }
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Timeline goes through the SDK file-video path (sendWechatFileVideoMessage).
                // Session and favorite go through the system share sheet
                // (shareVideoToWechatBySystem).
                if (mTargetScene == SendMessageToWX.Req.WXSceneTimeline) { // 发送微信分享的视频文件，朋友圈的分享
                    startActivityForResult(intent, REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX);
                } else {
                    startActivityForResult(intent, REQUEST_CODE_SHARE_VIDEO_BY_SYS);
                }

                /*实际执行分享视频*/
                WXVideoObject video = new WXVideoObject();
                video.videoLowBandUrl = "https://www.bilibili.com/video/BV1jTzGYNEwu/?share_source=copy_web&vd_source=a6a09cd6a03a44cefd6a901c63212145";

                WXMediaMessage msg = new WXMediaMessage(video);
                msg.mediaTagName = "mediaTagName";
                msg.messageAction = "MESSAGE_ACTION_SNS_VIDEO#gameseq=1491995805&GameSvrEntity=87929&RelaySvrEntity=2668626528&playersnum=10";
                msg.title = "Video Title";
                msg.description = "Video Description";

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("video");
                req.message = msg;
                req.scene = mTargetScene;
                api.sendReq(req);
            }
        });

        // Shares a fixed page and thumbnail URL. The send happens once Picasso finishes or fails
        // to load the thumbnail.
        findViewById(R.id.send_webpage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWebPageToWX(ShareToWXActivity.this,
                        Uri.parse("https://www.bilibili.com/video/BV1jTzGYNEwu/?share_source=copy_web&vd_source=a6a09cd6a03a44cefd6a901c63212145"),
                        Uri.parse("https://www.shortdrama.example/template/nex_beauti_200202/neoconex/index/slider3.png"),
                        "TestWebPage Title", "TestWebPage Description",
                        mTargetScene);
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches picker and share results by request code. The picker cases need RESULT_OK and a
     * non-null data URI; otherwise a toast reports the failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 257 turns the returned photo path into an app-data message. Its
            // thumbnail is cut from the same file.
            case 257: // share image as app data
                if (resultCode == RESULT_OK) {
                    //Declare the bundlerelative to wechat function
                    WXAppExtendObject appData = new WXAppExtendObject();
                    //File storage
                    String path = CameraUtil.getResultPhotoPath(this, data,
                            SDCARD_ROOT + "/tencent/"); // 获取图片的路径
                    appData.filePath = path;
                    appData.extInfo = "this is ext info";

                    //Initialize a WXMediaMessage Object
                    WXMediaMessage msg = new WXMediaMessage();
                    // Util.extractThumbNail gets the photo path and both edges set to THUMB_SIZE.
                    msg.setThumbImage(Util.extractThumbNail(path, THUMB_SIZE,
                            THUMB_SIZE, true));
                    msg.title = "this is title";
                    msg.description = "this is description";
                    msg.mediaObject = appData;

                    //Stores the objectinto data Request to return
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("appdata");
                    req.message = msg;
                    req.scene = mTargetScene;
                    api.sendReq(req);
                }
                break;
            // The picked image goes through the Uri overload, which queries the URI before
            // decoding it.
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Uri imgUri = data.getData();
                    if (imgUri != null) {
                        sendWechatImageMessage(this, imgUri, mTargetScene);
                    } else {
                        Toast.makeText(this, "Picked image uri is null",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Failed to pick image",
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Session or favorite video: handed to the system share sheet, limited to the WeChat
            // package.
            case REQUEST_CODE_SHARE_VIDEO_BY_SYS:{
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Uri videoUri = data.getData();
                    if (videoUri != null) {
                        shareVideoToWechatBySystem(this, videoUri, mTargetScene);
                    } else {
                        Toast.makeText(this, "shareVideoToWechatBySystem: Shared Video Uri is null",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "shareVideoToWechatBySystem: Failed to share video",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Timeline video: sent through the SDK as a WXVideoFileObject that points at a
            // provider URI.
            case REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX: {
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Uri videoUri = data.getData();
                    if (videoUri != null) {
                        sendWechatFileVideoMessage(this, videoUri, mTargetScene);
                    } else {
                        Toast.makeText(this, "sendWechatFileVideoMessage: Shared Video Uri is null",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "sendWechatFileVideoMessage: Failed to share video",
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 258: { // share video
                if (resultCode == RESULT_OK) {
                    Uri videoUri = data.getData();
                    try {
                        sendWechatVideoMessage2(ShareToWXActivity.this,
                                videoUri, mTargetScene);
                    } catch (Exception e) {
                        Log.e(TAG, "sendWechatVideoMessage exception  = " + e.getMessage());
                    }

                }
                break;
            }
            // These two cases only show a toast. RESULT_SHARE_VIDEO_BY_SYS matches whenever the
            // chooser started with that code returns, whatever resultCode it brings.
            case RESULT_SHARE_FILE_VIDEO_BY_WX: {
                Toast.makeText(this, "成功分享本地视频到微信", Toast.LENGTH_LONG).show();
                break;
            }
            case RESULT_SHARE_VIDEO_BY_SYS: {
                Toast.makeText(this, "成功分享视频到微信", Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent has to come before getExtraInfo, which reads getIntent(). Without it, the
        // intent that first started the activity would be read instead.
        setIntent(intent);

        Util.showToast(this, "ShareToWXActivity onNewIntent is called");
        /*处理分享过来的intent*/
        getExtraInfo();
    }

    /**
     * Handles only msgtype "share_webpage_to_wx"; other or missing types do nothing. The scene
     * comes from the intent extra, defaulting to a chat session, and mTargetScene is left
     * untouched.
     */
    private void getExtraInfo() {
        Intent intent = getIntent();
        if (intent == null) return;
        String msgType = intent.getStringExtra("msgtype");
        if (msgType != null && !msgType.isEmpty()) {
            Util.showToast(this, "ShareToWXActivity getExtraInfo with msgType = " + msgType);
            switch (msgType) {
                case "share_webpage_to_wx": {
                    String webPageUrl = intent.getStringExtra("wechat_share_url");
                    String thumbnailUrl = intent.getStringExtra("wechat_share_thumbnail_uri");
                    String title = intent.getStringExtra("wechat_share_title");
                    String description = intent.getStringExtra("wechat_share_description");
                    int sceneFlag = intent.getIntExtra("wechat_share_target_scene", SendMessageToWX.Req.WXSceneSession);

                    // A missing or empty URL skips the share without a message. A missing
                    // thumbnail URL passes null, which makes shareWebPageToWX use the default
                    // thumbnail.
                    if (webPageUrl != null && !webPageUrl.isEmpty()) {
                        try {
                            shareWebPageToWX(this, Uri.parse(webPageUrl), thumbnailUrl != null ? Uri.parse(thumbnailUrl) : null,
                                    title, description, sceneFlag);
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                            Util.showToast(this, "ShareWebPageToWx with  exception = " + e.getMessage());
                        }
                    }

                    break;
                }
                default: {

                    break;
                }
            }
        }
    }

    /**
     * The id is the type followed by System.currentTimeMillis(), so "img" becomes "img" plus the
     * millisecond count. A null type yields only the digits, and two sends of one type in the same
     * millisecond get equal ids.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Changes mTargetScene only when the view is a RadioButton that is now checked. Other ids, or
     * an unchecked button, leave the scene as it was.
     */
    public void onRadioButtonClicked(View view) {
        if (!(view instanceof RadioButton)) {
            return;
        }
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.target_scene_session:
                if (checked)
                    mTargetScene = SendMessageToWX.Req.WXSceneSession;
                break;
            case R.id.target_scene_timeline:
                if (checked)
                    mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case R.id.target_scene_favorite:
                if (checked)
                    mTargetScene = SendMessageToWX.Req.WXSceneFavorite;
                break;
        }
    }

    /**
     * Accepts only the three SDK scene constants. Any other value is ignored and the previous
     * scene stays.
     */
    public void setTargetScene(int target_scene) {
        if (target_scene == SendMessageToWX.Req.WXSceneSession || target_scene == SendMessageToWX.Req.WXSceneTimeline || target_scene == SendMessageToWX.Req.WXSceneFavorite) {
            mTargetScene = target_scene;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION && grantResults.length > 0)
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED){

            } else {

            }
    }


    /**
     * 分享图片文件到微信好友、朋友圈或收藏
     *
     * @param context 调用方的context。
     * @param imgFile 要分享的图片文件。
     * @param scene   如图片可以是微信好友或朋友圈, <c>WXSceneSession</c> 或 <c>WXSceneTimeline</c>
     */
    public void sendWechatImageMessage(Context context,
                                       File imgFile,
                                       int scene) {
        // Only existence is checked here. A file that exists but cannot be decoded gives a null
        // bitmap, and the Bitmap overload reports that with the same not-exist message.
        if (imgFile == null || !imgFile.exists() || imgFile.getAbsolutePath() == null) {
            String msg = context.getString(R.string.wechat_send_img_file_not_exist);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return;
        }

        try {
            sendWechatImageMessage(context, BitmapFactory.decodeFile(imgFile.getAbsolutePath()), scene);

        } catch (Exception e) {
            Toast.makeText(context, "Exception occurred while sending WeChat image message: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
        }
    }

    /**
     * Checks the content URI with a query (isFileExistsByUri) before loading the full bitmap
     * through MediaStore. Any failure is shown as a toast and logged, not thrown.
     */
    public void sendWechatImageMessage(Context context,
                                       Uri imgUri,
                                       int scene) {
        if (imgUri == null || !isFileExistsByUri(imgUri)) {
            String msg = context.getString(R.string.wechat_send_img_file_not_exist) + " with imgUri = " + imgUri;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return;
        }

        try {
            // Reads through this activity's ContentResolver, not the one of the passed context.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
            sendWechatImageMessage(context, bitmap, scene);

        } catch (Exception e) {
            Toast.makeText(context, "Exception occurred while sending WeChat image message: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
        }
    }

    /**
     * Final step of all image sends: wraps the bitmap in a WXImageObject, adds a thumbnail and
     * sends it. It recycles the bitmap it is given, so callers must not use that bitmap
     * afterwards.
     */
    public void sendWechatImageMessage(Context context, Bitmap bitmap, int scene) {
        if (bitmap == null) {
            String msg = context.getString(R.string.wechat_send_img_file_not_exist);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return;
        }
        try {
            WXMediaMessage msg = new WXMediaMessage();

            WXImageObject imgObj = new WXImageObject(bitmap);
            msg.mediaObject = imgObj;
            msg.description = "WXImageObject:分享图片描述";

            // Scaled to exactly 150×150 without keeping the aspect ratio, so a 1200×600 image is
            // squashed to 150×150. The source is recycled only after createScaledBitmap has read
            // it.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            bitmap.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = scene;
            api.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(context, "Exception occurred while sending WeChat image message: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
        }
    }

    private void sendWechatVideoMessage2(Context context, Uri videoUri, int scene) {
        if (videoUri == null || !isFileExistsByUri(videoUri)) {
            String msg = "video file is not existed with videoUri = " + videoUri;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return;
        }

        Uri extraProtocolUri = getFileProtocolUri(context, videoUri);
        if (extraProtocolUri == null) {
            String msg = "video file uri is null with pre video uri =" + videoUri;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, "video file uri is null");
            return;
        }

        // Shows the converted URI as a toast before the message is built.
        Toast.makeText(context, "newVideoUri = " + extraProtocolUri, Toast.LENGTH_LONG).show();

        try {
            String videoPath =  extraProtocolUri.toString();
            // Falls back to "SharedVideo" when the query returns no row or fails.
            String videoName = getNameFromUri(context, videoUri);

            WXVideoObject videoObject = new WXVideoObject();
            videoObject.videoUrl = videoPath;

            WXMediaMessage mediaMessage = new WXMediaMessage(videoObject);
            mediaMessage.title = videoName;
            mediaMessage.description = "分享视频";

            // Fallback order for the thumbnail: a frame from the video squared to 150 pixels,
            // otherwise default_thumb scaled to 150×150. Each intermediate bitmap is recycled once
            // it has been used.
            Bitmap rawBmpThumb = VideoThumbnailGenerator.generateThumbnail(context, extraProtocolUri);
            Bitmap thumbBmp = null;
            if (rawBmpThumb != null) {
                thumbBmp = VideoThumbnailGenerator.createSquareThumbnail(rawBmpThumb, THUMB_SIZE);
                rawBmpThumb.recycle();
                mediaMessage.thumbData = Util.bmpToByteArray(thumbBmp, true);
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
                thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                bmp.recycle();
                mediaMessage.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("video");
            req.message = mediaMessage;
            req.scene = scene;
            // Set even when getOpenId returns null, unlike sendVideoMessageToWX, which skips an
            // empty id.
            req.openId = getOpenId();

            showToast("req = " + req.toString() + ";videoPath = " + videoPath);
            api.sendReq(req);

        } catch (Exception e) {
            Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
        }
    }

    /**
     * Timeline path. The picked URI is rewritten to this app's FileProvider URI when it comes from
     * the external storage documents provider, and WeChat is granted read access before the
     * request is sent.
     */
    private void sendWechatFileVideoMessage(Context context, Uri videoUri, int scene) {
        if (videoUri == null || !isFileExistsByUri(videoUri)) {
            String msg = "video file is not existed with videoUri = " + videoUri;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return;
        }

        // Any URI other than the external storage documents kind comes back unchanged and is used
        // as is.
        Uri extraProtocolUri = getProviderUriFromSysUri(context, videoUri);
        if (extraProtocolUri == null) {
            String msg = "video file uri is null with pre video uri =" + videoUri;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, "video file uri is null");
            return;
        }

        Toast.makeText(context, "newVideoUri = " + extraProtocolUri, Toast.LENGTH_LONG).show();

        try {
            String videoPath =  extraProtocolUri.toString();
            String videoName = getNameFromUri(context, videoUri);

            WXVideoFileObject videoObject = new WXVideoFileObject();
            videoObject.filePath =  videoPath;
            // The grant goes to the WeChat package so it can open the content URI from its own
            // process.
            context.grantUriPermission("com.tencent.mm", extraProtocolUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            WXMediaMessage mediaMessage = new WXMediaMessage(videoObject);
            mediaMessage.title = videoName;
            mediaMessage.description = "分享视频";

            Bitmap rawBmpThumb = VideoThumbnailGenerator.generateThumbnail(context, extraProtocolUri);
            Bitmap thumbBmp = null;
            if (rawBmpThumb != null) {
                thumbBmp = VideoThumbnailGenerator.createSquareThumbnail(rawBmpThumb, THUMB_SIZE);
                rawBmpThumb.recycle();
                mediaMessage.thumbData = Util.bmpToByteArray(thumbBmp, true);
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
                thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                bmp.recycle();
                mediaMessage.thumbData = Util.bmpToByteArray(thumbBmp, true);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("video");
            req.message = mediaMessage;
            req.scene = scene;
            req.openId = getOpenId();

            showToast("req = " + req.toString() + ";videoPath = " + videoPath);
            api.sendReq(req);

        } catch (Exception e) {
            Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
        }
    }

    /**
     * Needs at least one non-empty URL in videoUri or lowBandVideoUri. With a thumbnail URL, the
     * send is deferred to Picasso's callbacks and this method returns before anything is sent.
     * Without one, the thumbnail is made from videoUri and the message goes out at once.
     */
    public void sendWechatNetworkVideoMessage(Context context,
                                              Uri videoUri,
                                              Uri lowBandVideoUri,
                                              Uri thumbnailUri,
                                              String videoTitle,
                                              String videoDescription,
                                              int scene) {
        if ((videoUri == null || videoUri.toString().isEmpty()) && (lowBandVideoUri == null || lowBandVideoUri.toString().isEmpty())) {
            Toast.makeText(context, "sendWechatNetworkVideoMessage: video uri is null", Toast.LENGTH_LONG).show();
            Log.e(TAG, "sendWechatNetworkVideoMessage: video uri is null");
            return;
        }

        try {
            WXVideoObject videoObject = new WXVideoObject();
            if (videoUri != null) {
                videoObject.videoUrl = videoUri.toString();
            }
            if (lowBandVideoUri != null) {
                videoObject.videoLowBandUrl = lowBandVideoUri.toString();
            }
            // Shows both URLs as a toast before the message is built.
            showToast("sendWechatNetworkVideoMessage: video uri  = " + videoUri + "; lowBandVideoUri = " + lowBandVideoUri);
            WXMediaMessage mediaMessage = new WXMediaMessage(videoObject);
            mediaMessage.title = videoTitle;
            mediaMessage.description = videoDescription;

            if (thumbnailUri != null && !thumbnailUri.toString().isEmpty()) {
                // The callbacks capture mediaMessage, context, videoUri and scene, so those must
                // stay effectively final. Both onBitmapLoaded and onBitmapFailed send exactly
                // once, so the message goes out whether or not the image loads.
                Picasso.get().load(thumbnailUri).into(thumbTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        try {
                            if (bitmap != null) {
                                // The loaded image is squared to 150 pixels. On any exception the
                                // default thumbnail is used, so the message is still sent.
                                Bitmap thumbBmp = VideoThumbnailGenerator.createSquareThumbnail(bitmap, THUMB_SIZE);
                                mediaMessage.thumbData = Util.bmpToByteArray(thumbBmp, true);
                            } else {
                                // bitmap is null, create thumbnail from the video
                                mediaMessage.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(context, videoUri, THUMB_SIZE);
                            }
                        } catch (Exception e) {
                            // Handle any exceptions
                            Log.e(TAG, "Error creating thumbnail: " + e.getMessage());
                            mediaMessage.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(context, THUMB_SIZE);
                        }

                        sendVideoMessageToWX(mediaMessage, "video", scene);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        Log.e(TAG, "sendWechatNetworkVideoMessage with exception =" + e.getMessage());
                        // When loading fails, the thumbnail is taken from the video URI instead.
                        mediaMessage.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(context, videoUri, THUMB_SIZE);
                        sendVideoMessageToWX(mediaMessage, "video", scene);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Do nothing
                    }
                });
            } else {
                mediaMessage.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(context, videoUri, THUMB_SIZE);
                sendVideoMessageToWX(mediaMessage, "video", scene);
            }

        } catch (Exception e) {
            Log.e(TAG, "sendWechatNetworkVideoMessage with exception = " + e.getMessage());
        }
    }

    /**
     * Same flow as sendWechatNetworkVideoMessage, but with a WXWebpageObject. It needs a non-empty
     * page URL, and every thumbnail failure falls back to the default thumbnail rather than a
     * video frame.
     */
    public void shareWebPageToWX(Context context,
                                 Uri webpageUri,
                                 Uri thumbNailUri,
                                 String webPageTitle,
                                 String webPageDescription,
                                 int scene) {
        if ((webpageUri == null || webpageUri.toString().isEmpty())) {
            Toast.makeText(context, "shareWebPageToWX: webpageUrl is null", Toast.LENGTH_LONG).show();
            Log.e(TAG, "shareWebPageToWX: webpageUrl is null");
            return;
        }

        try {

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webpageUri.toString();
            showToast("shareWebPageToWX: webpageUrl  = " + webpageUri + "; thumbNailUri = " + thumbNailUri);
            WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
            mediaMessage.title = webPageTitle;
            mediaMessage.description = webPageDescription;

            // A null or empty thumbnail URI skips Picasso, and the message is sent synchronously
            // with the default thumbnail.
            if (thumbNailUri != null && !thumbNailUri.toString().isEmpty()) {
                Picasso.get().load(thumbNailUri).into(thumbTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        try {
                            if (bitmap != null) {
                                Bitmap thumbBmp = VideoThumbnailGenerator.createSquareThumbnail(bitmap, THUMB_SIZE);
                                mediaMessage.thumbData = Util.bmpToByteArray(thumbBmp, true);
                            } else {
                                // bitmap is null, create default thumbnail
                                mediaMessage.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(context, THUMB_SIZE);
                            }
                        } catch (Exception e) {
                            // Handle any exceptions
                            Log.e(TAG, "Error creating thumbnail: " + e.getMessage());
                            mediaMessage.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(context, THUMB_SIZE);
                        }

                        sendWebPageMessageToWX(mediaMessage, "webpage", scene);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // Handle failure
                        Log.e(TAG, "Failed to load bitmap: " + e.getMessage());
                        // Create default thumbnail
                        mediaMessage.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(context, THUMB_SIZE);
                        sendWebPageMessageToWX(mediaMessage, "webpage", scene);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Do nothing
                    }
                });
            } else {
                mediaMessage.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(context, THUMB_SIZE);
                sendWebPageMessageToWX(mediaMessage, "webpage", scene);
            }

        } catch (Exception e) {
            Log.e(TAG, "shareWebPageToWX with exception = " + e.getMessage());
        }
    }

    /**
     * Shared tail of the network video sends. openId is attached only when getOpenId finds a
     * non-empty one.
     */
    private void sendVideoMessageToWX(WXMediaMessage msg, String type, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(type);
        req.message = msg;
        req.scene = scene;

        String openId = getOpenId();
        if (openId != null && !openId.isEmpty()) {
            req.openId = openId;
        }
        api.sendReq(req);
    }

    /**
     * Same as sendVideoMessageToWX but used for web pages. The type argument only prefixes the
     * transaction id.
     */
    private void sendWebPageMessageToWX(WXMediaMessage msg, String type, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(type);
        req.message = msg;
        req.scene = scene;

        String openId = getOpenId();
        if (openId != null && !openId.isEmpty()) {
            req.openId = openId;
        }
        api.sendReq(req);
    }

    /**
     * Shares the video through the system instead of the SDK. It sends ACTION_SEND with
     * EXTRA_STREAM set to the provider URI, limited to the WeChat package and wrapped in a
     * chooser.
     */
    private void shareVideoToWechatBySystem(Context context, Uri videoUri, int scene) {
        if (videoUri == null || !isFileExistsByUri(videoUri)) {
            String msg = "video file is not existed with videoUri = " + videoUri;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, msg);
            return;
        }

        Uri providerVideoUri = getProviderUriFromSysUri(context, videoUri);
        if (providerVideoUri == null) {
            String msg = "video file uri is null with pre video uri =" + videoUri;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, "video file uri is null");
            return;
        }

        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, providerVideoUri);

            // Lets the receiving app read the content URI passed in EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage("com.tencent.mm");
            // Started with RESULT_SHARE_VIDEO_BY_SYS as the request code, so its return lands in
            // that onActivityResult case.
            startActivityForResult(Intent.createChooser(shareIntent, "分享视频到"), RESULT_SHARE_VIDEO_BY_SYS);
        } catch (Exception e) {
            Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
        }
    }

    public void shareTextToWX(Context context,
                              String shareText,
                              int scene) {
        EditText editText = new EditText(context);
        editText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Null or empty text is replaced by the wechat_send_text_default string. The EditText is
        // what turns that resource id into text.
        if (shareText == null || shareText.isEmpty()) {
            editText.setText(R.string.wechat_send_text_default);
        } else {
            editText.setText(shareText);
        }
        String text = editText.getText().toString();
        //Initialize a WXTextObject object
        if (text != null && !text.isEmpty()) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = text;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            // The same text also serves as the message description.
            msg.description = text;
            msg.mediaTagName = "快乐短剧";

            //Initialize a SendMessageToWX.Req object
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text");
            req.message = msg;
            req.scene = mTargetScene;

            api.sendReq(req);
        }
    }

    /**
     * Looks up the open id in this order: the in-memory user_openId, then the "openid" entry in
     * SecurePreferences, then DiscuzAPI.getWechatTokenInfo(). Returns null when all three come up
     * empty. Nothing is cached, so each call repeats the lookups that failed before.
     */
    public String getOpenId() {
        String openId = null;
        if (user_openId != null && !user_openId.isEmpty()) {
            openId = user_openId;
        } else {
            openId = SecurePreferences.getToken("openid");
            if (openId == null || openId.isEmpty()) {
                WXAccessTokenBean accessTokenBean = DiscuzAPI.getWechatTokenInfo();
                if (accessTokenBean != null) {
                    openId = accessTokenBean.getOpenid();
                }
            }
        }

        return openId;
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME from the first row. "SharedVideo" is kept for a null URI,
     * an empty cursor or a missing column, since getColumnIndexOrThrow throws and the catch only
     * logs it. A row whose name is null returns null.
     */
    public static String getNameFromUri(Context context, Uri uri) {
        String name = "SharedVideo";

        if (uri != null) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    name = cursor.getString(nameIndex);
                }
            } catch (Exception e) {
                // 处理异常
                Log.e(TAG, "getNameFromUri with exception = " + e.getMessage());
            }
        }

        return name;
    }


    /**
     * For a DocumentsProvider URI, returns the path part of the document id. "primary:DCIM/a.mp4"
     * loses its 8-character "primary:" prefix and gives "DCIM/a.mp4". Any other id, such as
     * "ABCD:Movies/x.mp4", is cut after its first colon, giving "Movies/x.mp4". Non-document URIs
     * give null.
     */
    public static String getProviderPathFromSysUri(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) { // 判断是否为DocumentsProvider提供的URI
            final String docId = DocumentsContract.getDocumentId(uri);
            if (docId.startsWith("primary:")) { // 判断是否为内置存储卡路径
                return docId.substring(8);
            } else {
                return getSubstringAfterFirstColon(docId);
            }
        }
        return null;
    }

    /**
     * True only when the query returns a cursor with at least one row. A null cursor, or any
     * exception such as a URI the resolver cannot serve, gives false.
     */
    private boolean isFileExistsByUri(Uri uri) {
        ContentResolver resolver = getContentResolver();

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            boolean isExist = cursor != null && cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
            return isExist;
        } catch (Exception exception) {
            Log.e(TAG, "Exception occurred while isFileExistsByUri()," +
                    "details =  " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns what follows the first colon, or the input unchanged when there is no colon or
     * nothing after it. "a:b:c" gives "b:c", "abc:" and "abc" stay as they are, and null and ""
     * are returned as given.
     */
    public static String getSubstringAfterFirstColon(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        int index = input.indexOf(':');
        if (index != -1) {
            // 检查':'后面是否还有字符
            if (index + 1 < input.length()) {
                return input.substring(index + 1);
            }
        }
        return input;
    }

    /**
     * Rewrites only content URIs from the external storage documents authority whose last segment
     * contains a colon; everything else comes back unchanged. The uri must not be null, because
     * getScheme is called on it first.
     */
    public static Uri getProviderUriFromSysUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String docId = uri.getLastPathSegment();
                Toast.makeText(context, "document id =" + docId, Toast.LENGTH_LONG).show();
                if (docId != null && docId.contains(":")) {
                    // 尝试提取相对路径
                    String selectedFile = docId.substring(docId.indexOf(':') + 1);
                    Toast.makeText(context, "selectedFile =" + selectedFile, Toast.LENGTH_LONG).show();
                    File file = new File(Environment.getExternalStorageDirectory(), selectedFile);

                    // The authority is the package name plus ".fileprovider". A FileProvider with
                    // that authority, whose paths cover the file, must be declared in the
                    // manifest, or getUriForFile throws.
                    return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                }
            }
        }

        return uri;
    }

    public static Uri getFileProtocolUri(Context context, Uri extraProtocolUri) {
        if (extraProtocolUri != null && "content".equals(extraProtocolUri.getScheme())) {
            String documentId = null;
            try (Cursor cursor = context.getContentResolver().query(extraProtocolUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DOCUMENT_ID);
                    documentId = cursor.getString(idIndex);
                }
            } catch (Exception e) {
                // 处理异常
                Log.e(TAG, "getFileProtocolUri with exception = " + e.getMessage());
            }

            if (documentId != null && documentId.contains(":")) {
                // 尝试提取相对路径
                String relativePath = documentId.substring(documentId.indexOf(':') + 1);
                File file = new File(Environment.getExternalStorageDirectory(), relativePath);
                return Uri.parse("file://" + file.getAbsolutePath());
            }
        }

        return extraProtocolUri;
    }

    /**
     * Looks for an ACTION_SEND video handler whose activity class name contains packageName. It
     * points the intent at that activity with subject, text and stream extras, then opens a
     * chooser. When no handler resolves, or none matches, it returns without starting anything.
     */
    private void initShareVideoIntent(final String packageName, Uri providerVideoUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");

        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean shareToTargetActivity = false;
        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                String name = resolveInfo.activityInfo.name;
                // The match is on the activity class name, not the package name, and the first
                // match wins.
                if (name.contains(packageName)) { // 匹配目标分享界面
                    shareToTargetActivity = true;

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "description");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, providerVideoUri);
                    shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    break;
                }
            }

            if (!shareToTargetActivity) {
                return;
            }
            // Uses the same request code as shareVideoToWechatBySystem, so onActivityResult
            // handles both returns alike.
            startActivityForResult(Intent.createChooser(shareIntent, "分享视频到"), RESULT_SHARE_VIDEO_BY_SYS);
        }
    }


}
