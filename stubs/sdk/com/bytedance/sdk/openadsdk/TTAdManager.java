// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): the manager that makes ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    private static final String VERSION = "stand-in-1.0";

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public void requestPermissionIfNecessary(Context context) {
    }

    public String getSDKVersion() {
        return VERSION;
    }

    public String getPluginVersion() {
        return VERSION;
    }
}
