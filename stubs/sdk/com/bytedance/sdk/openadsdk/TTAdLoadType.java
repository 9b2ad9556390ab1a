// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): load types of an ad request.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
