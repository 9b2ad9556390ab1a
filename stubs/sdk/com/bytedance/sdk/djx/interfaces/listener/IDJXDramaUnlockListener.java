// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): unlock flow of a locked episode.
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;

import java.util.Map;

/**
 * unlockFlowStart comes when a locked episode is shown (map: is_continuity_unlock, first_unlock_index);
 * UnlockCallback.onConfirm either cancels or plays the reward ad (IDJXAdListener calls), then unlockFlowEnd
 * comes with a null status on success.
 */
public interface IDJXDramaUnlockListener {
    void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, Object> map);

    void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus errCode, Map<String, Object> map);

    /** Only for an app-shown ad; the stand-in's MODE_COMMON never asks for one. */
    default void showCustomAd(DJXDrama drama, CustomAdCallback callback) {}

    interface UnlockCallback {
        void onConfirm(DJXDramaUnlockInfo info);
    }

    interface CustomAdCallback {
        void onShow(String adId);

        void onRewardVerify(boolean rewardValid);
    }

    enum UnlockErrorStatus { USER_CANCEL, REWARD_INVALID }
}
