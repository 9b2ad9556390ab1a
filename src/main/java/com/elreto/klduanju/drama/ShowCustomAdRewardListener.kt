package com.elreto.klduanju.drama

import android.os.Bundle
import com.elreto.klduanju.utils.ElretoLog
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

/**
 * Loads the player's own reward ad for an episode unlock. Once loaded the ad is shown; its show and
 * its reward result go to the drama SDK's CustomAdCallback. A load error counts as no reward.
 */
class ShowCustomAdRewardListener(
    private val callback: IDJXDramaUnlockListener.CustomAdCallback,
    private val activity: DramaCustomDetailActivity
) : TTAdNative.RewardVideoAdListener {

    override fun onError(code: Int, message: String?) {
        ElretoLog.d(TAG, "reward ad load failed: $code, $message")
        callback.onRewardVerify(false)
    }

    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        if (ad == null || activity.isFinishing) {
            callback.onRewardVerify(false)
            return
        }
        // Set before showRewardVideoAd so onAdShow and the reward are not missed.
        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                activity.isPlayingRewardAd = true
                callback.onShow("")
            }

            override fun onAdVideoBarClick() {
            }

            override fun onAdClose() {
                activity.isPlayingRewardAd = false
            }

            override fun onVideoComplete() {
            }

            override fun onVideoError() {
            }

            @Deprecated("Deprecated in Java")
            override fun onRewardVerify(
                rewardVerify: Boolean,
                rewardAmount: Int,
                rewardName: String?,
                errorCode: Int,
                errorMsg: String?
            ) {
            }

            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                activity.isRewardArrived = isRewardValid
                callback.onRewardVerify(isRewardValid)
            }

            override fun onSkippedVideo() {
            }
        })
        ad.showRewardVideoAd(activity)
    }

    @Deprecated("Deprecated in Java")
    override fun onRewardVideoCached() {
    }

    override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
    }

    companion object {
        private const val TAG = "ShowCustomAdReward"
    }
}
