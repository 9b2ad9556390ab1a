/*
 * Loads a single banner express ad through the TTAdSdk ad manager and adds its rendered view to a
 * given FrameLayout. load fills in a fallback size, builds an AdSlot for one ad and requests it.
 * On success, bindAd attaches the interaction and dislike listeners before render is called, so
 * the render-success handler that adds the view is already in place. Load errors are only logged,
 * and choosing a dislike option clears the container.
 */
package com.elreto.klduanju.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.elreto.klduanju.App;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

/**
 * 穿山甲 banner广告
 */
public final class CsjAdBannerUtil {
    private static final String TAG = "CsjAdBannerUtil";

    private CsjAdBannerUtil() {

    }

    public static void load(Context context, FrameLayout container, String codeId, int width, int height) {
        int actualWidth = width;
        int actualHeight = height;

        if (actualWidth <= 0) {
            // A non-positive width falls back to UIUtil.px2dp of
            // UIUtil.getScreenWidth(App.instance); a non-positive height falls back to 50. For
            // example, load(ctx, c, id, 0, -1) requests the screen-based width by 50.
            actualWidth = UIUtil.px2dp(UIUtil.getScreenWidth(App.instance));
        }

        // 未指定高度时使用默认值
        if (actualHeight <= 0) {
            actualHeight = 50;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(actualWidth, actualHeight)
                .build();

        TTAdSdk.getAdManager().createAdNative(App.instance).loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "load banner error: " + code + ", " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                Log.e(TAG, "load banner success: " + ads.size());
                TTNativeExpressAd ad = ads.get(0);
                bindAd(context, container, ad);
                // Listeners are set in bindAd before render is called, so onRenderSuccess is
                // already registered when rendering finishes; the view is added only in that
                // callback.
                ad.render();
            }
        });
    }

    private static void bindAd(Context context, FrameLayout container, TTNativeExpressAd ad) {
        if (ad == null) {
            return;
        }
        // The slide interval passed to the SDK is 30 * 1000 = 30000.
        ad.setSlideIntervalTime(30 * 1000);
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {

            }

            @Override
            public void onRenderFail(View view, String msg, int code) {

            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // The view is added only when the container's context is an Activity that is not
                // finishing; a wrapped context that is not itself an Activity means the ad is
                // never shown.
                if (container != null && container.getContext() instanceof Activity) {
                    if (!((Activity) container.getContext()).isFinishing()) {
                        container.addView(view);
                    }
                }
            }
        });
        // The dislike callback is registered against App.Companion.getTopActivity(), not against
        // the container's context.
        ad.setDislikeCallback(App.Companion.getTopActivity(), new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                if (container != null) {
                    // This removes every child of the container, not just the ad view.
                    container.removeAllViews();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
