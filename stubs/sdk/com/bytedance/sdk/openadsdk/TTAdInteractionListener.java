// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): ad events (never raised: there is no account authorisation).
package com.bytedance.sdk.openadsdk;

import java.util.Map;

public interface TTAdInteractionListener {
    void onAdEvent(int type, Map<String, Object> map);
}
