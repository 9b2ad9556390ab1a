/*
 * Requests one full-screen video ad for a code id and shows it on the given activity, at a moment
 * picked by a flag. inflateAdView builds the slot and starts the load. The load callback attaches
 * an interaction listener that only logs. Then either the load callback or the cache callback
 * hands the ad to show, which puts it on screen only if the activity is still running.
 */
package com.elreto.klduanju.utils;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * Loads a full-screen (or half-screen) video ad and shows it over the activity.
 */
public final class CsjAdFullScreenVideoUtil {
    private static final String TAG = "CsjAdFullScreenVideo";

    private CsjAdFullScreenVideoUtil() {
    }

    /**
     * With showOnLoad the ad is shown as soon as it loads; otherwise once its video is cached.
     * Nothing is shown over a finishing activity.
     */
    public static void inflateAdView(Activity activity, String codeId, boolean showOnLoad) {
        // The slot carries only the code id and the deep-link flag. No size or orientation is set
        // here.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .build();
        // Each call creates its own TTAdNative and sends its own request. Two calls can therefore
        // put two ads on screen.
        TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load is only logged. Nothing is shown and the caller gets no signal.
                Log.e(TAG, "load full screen video error: " + code + ", " + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // Show, completion and close events are only logged. Closing the ad starts nothing
                // else.
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "onAdShow");
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d(TAG, "onVideoComplete");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "onAdClose");
                    }
                });
                // The two checks test opposite values of showOnLoad, so at most one of the two
                // callbacks calls show. For example, with showOnLoad false the ad waits for
                // onFullScreenVideoCached and is never shown if that callback never comes.
                if (showOnLoad) {
                    show(activity, ad);
                }
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                if (!showOnLoad) {
                    show(activity, ad);
                }
            }
        });
    }

    private static void show(Activity activity, TTFullScreenVideoAd ad) {
        // The callbacks can arrive after the user has left. A finishing activity gets no ad.
        if (!activity.isFinishing()) {
            ad.showFullScreenVideoAd(activity);
        }
    }
}
