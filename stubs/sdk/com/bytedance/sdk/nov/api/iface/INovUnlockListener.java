// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): chapter unlock flow.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.NovRewardAdResult;
import com.bytedance.sdk.nov.api.model.NovPage;
import com.bytedance.sdk.nov.api.model.NovStory;

public interface INovUnlockListener {
    void onUnlockStart(NovStory story, NovPage page);

    void onUnlockEnd(boolean isSuccess, UnlockErrorStatus status, NovStory story, NovPage page);

    void onShowCustomAd(CustomAdCallback callback);

    enum UnlockErrorStatus { REWARD_INVALID }

    interface CustomAdCallback {
        void onShow(String adId);

        void onRewardVerify(NovRewardAdResult result);
    }
}
