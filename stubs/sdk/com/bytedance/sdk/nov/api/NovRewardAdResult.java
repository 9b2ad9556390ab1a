// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): result of the app's own reward ad for an unlock.
package com.bytedance.sdk.nov.api;

public class NovRewardAdResult {
    private final boolean rewardValid;

    public NovRewardAdResult(boolean rewardValid) {
        this.rewardValid = rewardValid;
    }

    public boolean isRewardValid() { return rewardValid; }
}
