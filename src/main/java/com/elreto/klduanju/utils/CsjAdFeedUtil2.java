/*
 * Loads one express feed ad for a code id and size in dp, then puts the rendered view into the
 * caller's container. The load goes through TTAdSdk's manager, using the container's context. Load
 * and render failures are logged only, and the container keeps its current contents. On render
 * success the ad view replaces whatever the container held.
 */
package com.elreto.klduanju.utils;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * Feed (express) ad of a given size in dp, rendered into a container.
 */
public final class CsjAdFeedUtil2 {
    private static final String TAG = "CsjAdFeedUtil2";

    private CsjAdFeedUtil2() {
    }

    /**
     * Loads one feed ad of widthDp x heightDp (a height of 0 lets the ad choose) and, once
     * rendered, puts its view into the container in place of what was there.
     */
    public static void inflateAdView(ViewGroup container, String codeId, int widthDp, int heightDp) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .build();
        // The container's context also serves as the loader's context.
        TTAdSdk.getAdManager().createAdNative(container.getContext()).loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // Nothing is added or removed here, so the container keeps what it already showed.
                Log.e(TAG, "load feed ad error: " + code + ", " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list ends the load silently.
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                TTNativeExpressAd ad = ads.get(0);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.e(TAG, "render feed ad fail: " + code + ", " + msg);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // A View can have only one parent, so the ad view is detached from any
                        // current one before being added.
                        if (view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        // Empties the container first so the ad is its only child.
                        container.removeAllViews();
                        container.addView(view);
                    }
                });
                // Rendering starts only after the listener is set, so its outcome reaches
                // onRenderSuccess or onRenderFail.
                ad.render();
            }
        });
    }
}
