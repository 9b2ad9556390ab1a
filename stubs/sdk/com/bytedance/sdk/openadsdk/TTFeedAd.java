// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): a feed ad; its view is a plain view reading "广告", shown (and its
// "video" started) when first attached to a window.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationNativeManager;

import java.util.HashMap;
import java.util.Map;

public class TTFeedAd implements TTNativeAd {
    private final Context context;
    private final float width;
    private final float height;
    private final MediationNativeManager mediationManager = new MediationNativeManager();
    private MediationExpressRenderListener renderListener;
    private VideoAdListener videoListener;
    private View adView;

    TTFeedAd(Context context, AdSlot slot) {
        this.context = context;
        boolean express = slot.expressWidth > 0;
        width = express ? slot.expressWidth : slot.imageWidth;
        height = express ? slot.expressHeight : slot.imageHeight;
    }

    public interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay(TTFeedAd ad);

        void onVideoAdPaused(TTFeedAd ad);

        void onVideoAdContinuePlay(TTFeedAd ad);

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete(TTFeedAd ad);
    }

    public View getAdView() {
        if (adView == null) {
            adView = StandIn.adView(context, v -> {
                if (renderListener != null) {
                    renderListener.onAdShow();
                }
                if (videoListener != null) {
                    videoListener.onVideoAdStartPlay(this);
                }
            });
        }
        return adView;
    }

    /**
     * This stub always returns an empty map. The ad SDK fills it with details of the ad it served.
     */
    public Map<String, Object> getMediaExtraInfo() {
        return new HashMap<>();
    }

    public MediationNativeManager getMediationManager() {
        return mediationManager;
    }

    public void render() {
        View view = getAdView();
        StandIn.post(() -> {
            if (renderListener != null) {
                renderListener.onRenderSuccess(view, width, height, true);
            }
        });
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        renderListener = listener;
    }

    public void setVideoAdListener(VideoAdListener listener) {
        videoListener = listener;
    }

    /**
     * This stub drops both the download listener and the interaction listener, so neither is ever
     * called. The ad SDK reports through them.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setAdInteractionListener(TTAdInteractionListener listener) {
    }
}
