// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): a full-screen video. Shown once, it "plays" at once: onAdShow,
// onVideoComplete, onAdClose.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;
    private boolean shown;

    TTFullScreenVideoAd() {
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onVideoComplete();

        void onAdClose();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
        listener = l;
    }

    /**
     * Nothing plays in this stub, and no player Activity starts as it does in the ad SDK. The
     * three callbacks are simply posted in turn.
     */
    public void showFullScreenVideoAd(Activity activity) {
        if (shown) {
            return;
        }
        shown = true;
        FullScreenVideoAdInteractionListener l = listener;
        if (l != null) {
            StandIn.post(l::onAdShow);
            StandIn.post(l::onVideoComplete);
            StandIn.post(l::onAdClose);
        }
    }
}
