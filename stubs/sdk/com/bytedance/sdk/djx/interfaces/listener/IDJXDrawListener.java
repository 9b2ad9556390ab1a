// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): callbacks of the draw feed (adds feed events to the player ones).
package com.bytedance.sdk.djx.interfaces.listener;

import java.util.Map;

public abstract class IDJXDrawListener extends IDJXDramaListener {
    public void onDJXRequestStart(Map<String, Object> map) {}
    public void onDJXVideoOver(Map<String, Object> map) {}
    /** Playing position in milliseconds, about once a second. */
    public void onDurationChange(long position) {}
    public void onChannelTabChange(int channelType) {}
}
