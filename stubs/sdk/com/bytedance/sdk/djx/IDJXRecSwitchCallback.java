// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): answer of the personal-recommendation switch.
package com.bytedance.sdk.djx;

public interface IDJXRecSwitchCallback {
    void onResult(boolean success, int errorCode, String errorMsg);
}
