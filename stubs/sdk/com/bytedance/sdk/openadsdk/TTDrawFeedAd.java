// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): a full-screen feed ad of a draw (swipe) feed.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTDrawFeedAd extends TTFeedAd {
    TTDrawFeedAd(Context context, AdSlot slot) {
        super(context, slot);
    }

    public interface DrawVideoListener {
        void onClick();

        void onClickRetry();
    }

    public void setCanInterruptVideoPlay(boolean canInterrupt) {
    }
}
