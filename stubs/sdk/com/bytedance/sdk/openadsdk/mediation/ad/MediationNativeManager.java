// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): the mediation side of a feed ad; stand-in ads are all express (a ready view).
package com.bytedance.sdk.openadsdk.mediation.ad;

public final class MediationNativeManager {
    public boolean isExpress() {
        return true;
    }
}
