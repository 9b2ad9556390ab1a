// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): an open-screen ad. Its view reads "广告"; when first attached to a
// window it reports onAdShow, then onAdSkip, so the splash goes on.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

public class TTSplashAd {
    private final View view;
    private AdInteractionListener listener;

    TTSplashAd(Context context) {
        view = StandIn.adView(context, v -> {
            AdInteractionListener l = listener;
            if (l != null) {
                l.onAdShow(v, 0);
                StandIn.post(l::onAdSkip);
            }
        });
    }

    public interface AdInteractionListener {
        void onAdShow(View view, int type);

        void onAdSkip();
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener l) {
        listener = l;
    }
}
