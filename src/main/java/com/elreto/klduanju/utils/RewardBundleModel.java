/*
 * Wraps one Bundle. Each getter reads one fixed key and falls back to an empty string or zero.
 */
package com.elreto.klduanju.utils;

import android.os.Bundle;

/**
 * Reads the extra Bundle of the ad SDK's onRewardArrived; a null Bundle reads as empty.
 */
public class RewardBundleModel {
    public static final String KEY_REWARD_NAME = "reward_name";
    public static final String KEY_REWARD_AMOUNT = "reward_amount";
    public static final String KEY_REWARD_PROPOSE = "reward_propose";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MSG = "error_msg";

    /**
     * Never null after construction, so the getters need no null check.
     */
    private final Bundle bundle;

    public RewardBundleModel(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getRewardName() {
        return bundle.getString(KEY_REWARD_NAME, "");
    }

    public int getRewardAmount() {
        // Android's Bundle returns the default for a missing key or a value of another type, so 0
        // cannot be told apart from a stored 0.
        return bundle.getInt(KEY_REWARD_AMOUNT, 0);
    }

    public float getRewardPropose() {
        return bundle.getFloat(KEY_REWARD_PROPOSE, 0f);
    }

    /**
     * 0 is also the value returned when no error code was sent.
     */
    public int getServerErrorCode() {
        return bundle.getInt(KEY_ERROR_CODE, 0);
    }

    public String getServerErrorMsg() {
        return bundle.getString(KEY_ERROR_MSG, "");
    }
}
