/*
 * Builds a WeChat web-page share request and sends it through an SDK client that the constructor
 * creates and registers under the given app id. shareViaWeChatSDK wraps the URL in a
 * WXWebpageObject and adds the title, the description and a thumbnail THUMB_SIZE on a side. It
 * tags the request with a WXShareUtil transaction and picks the chat or timeline scene. Whether
 * the user finished the share comes back later as a COMMAND_SENDMESSAGE_TO_WX response, which
 * WXEntryActivity turns into a toast.
 */
package com.elreto.klduanju.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.elreto.klduanju.uikit.VideoThumbnailGenerator;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares a web page to a WeChat chat or the timeline through the WeChat SDK.
 */
public class WeChatShareHelper {
    /**
     * Edge length handed to both thumbnail builders, so a caller's bitmap and the default
     * thumbnail come out the same size.
     */
    private static final int THUMB_SIZE = 150;

    private final Context context;
    private final IWXAPI api;

    public WeChatShareHelper(Context context, String appId) {
        this.context = context;
        this.api = WXAPIFactory.createWXAPI(context, appId, false);
        // Registration runs once per helper, in the constructor, before any sendReq call on this
        // client.
        this.api.registerApp(appId);
    }

    /**
     * A null thumb uses the default thumbnail. Returns what the SDK returns for the request.
     */
    public boolean shareViaWeChatSDK(String webUrl, String title, String description, Bitmap thumb, boolean isTimeline) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            // The bitmap returned by createSquareThumbnail is JPEG-encoded at quality 90 and then
            // recycled, because needRecycle is true.
            msg.thumbData = Util.bmpToByteArray(VideoThumbnailGenerator.createSquareThumbnail(thumb, THUMB_SIZE), true);
        } else {
            msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(context, THUMB_SIZE);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WXShareUtil.buildTransaction("webpage");
        req.message = msg;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // The boolean only reports how sending the request went.
        return api.sendReq(req);
    }
}
