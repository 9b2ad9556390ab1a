// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): a reward video. Shown once, it "plays" at once: onAdShow, onRewardArrived
// (valid, type 0, Bundle: "reward_name", "reward_amount", "reward_propose", "error_code", "error_msg" from the
// AdSlot's reward name and amount), onRewardVerify, onVideoComplete, onAdClose. Nothing is paid.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public class TTRewardVideoAd {
    private final AdSlot slot;
    private RewardAdInteractionListener listener;
    private boolean shown;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        @Deprecated
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public interface RewardAdPlayAgainController {
        void getPlayAgainCondition(int index, Callback callback);

        interface Callback {
            void onConditionReturn(Bundle bundle);
        }
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    /**
     * This stub ignores the play-again listener, the controller, the download listener and the
     * interaction listener, so none of them ever fires.
     */
    public void setRewardPlayAgainInteractionListener(RewardAdInteractionListener l) {
    }

    public void setRewardPlayAgainController(RewardAdPlayAgainController controller) {
    }

    public void setDownloadListener(TTAppDownloadListener l) {
    }

    public void setAdInteractionListener(TTAdInteractionListener l) {
    }

    /**
     * The ad SDK opens a player Activity and may call onSkippedVideo or onVideoError. This stub
     * shows nothing, never calls those two, and grants the reward at once.
     */
    @SuppressWarnings("deprecation")
    public void showRewardVideoAd(Activity activity) {
        if (shown) {
            return;
        }
        shown = true;
        RewardAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        Bundle extra = new Bundle();
        extra.putString("reward_name", slot.rewardName);
        extra.putInt("reward_amount", slot.rewardAmount);
        extra.putFloat("reward_propose", 1f);
        extra.putInt("error_code", 0);
        extra.putString("error_msg", "");
        StandIn.post(l::onAdShow);
        StandIn.post(() -> l.onRewardArrived(true, 0, extra));
        StandIn.post(() -> l.onRewardVerify(true, slot.rewardAmount, slot.rewardName, 0, ""));
        StandIn.post(l::onVideoComplete);
        StandIn.post(l::onAdClose);
    }
}
