package com.elreto.klduanju.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;

/**
 * Builds the app's own view for a non-express draw feed ad.
 */
public final class DrawFeedAdUtils {

    private DrawFeedAdUtils() {
    }

    /**
     * A full-size view with an ad label and a call-to-action button. The listener hears onAdShow
     * when the view is first attached, onAdClicked for a tap on the view and onAdCreativeClick for
     * the button. The SDK's own ad view is not part of it. Null when there is no activity or ad.
     */
    public static View getFeedAdFromFeedInfo(TTFeedAd ad, Activity activity, TTAppDownloadListener downloadListener,
                                             TTNativeAd.AdInteractionListener listener) {
        if (ad == null || activity == null) {
            return null;
        }
        if (downloadListener != null) {
            ad.setDownloadListener(downloadListener);
        }
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        TextView label = new TextView(activity);
        label.setText("广告");
        label.setTextColor(Color.WHITE);
        root.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView button = new TextView(activity);
        button.setText("查看详情");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.parseColor("#FF4A4A"));
        button.setGravity(Gravity.CENTER);
        int padding = UIUtil.dpToPx(activity, 12);
        button.setPadding(padding, padding / 2, padding, padding / 2);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        buttonParams.setMargins(padding, 0, padding, UIUtil.dpToPx(activity, 60));
        root.addView(button, buttonParams);

        if (listener != null) {
            root.setOnClickListener(v -> listener.onAdClicked(v, ad));
            button.setOnClickListener(v -> listener.onAdCreativeClick(v, ad));
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    listener.onAdShow(ad);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return root;
    }
}
