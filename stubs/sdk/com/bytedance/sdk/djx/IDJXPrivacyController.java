// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the app's privacy answers (teen mode).
package com.bytedance.sdk.djx;

public abstract class IDJXPrivacyController {
    /** In teen mode recommendations are not personal. */
    public boolean isTeenagerMode() { return false; }

    public boolean isOnlyICPNumber() { return false; }
}
