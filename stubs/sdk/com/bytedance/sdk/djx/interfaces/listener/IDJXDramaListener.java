// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): player callbacks of a drama widget.
package com.bytedance.sdk.djx.interfaces.listener;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/** Map keys: drama_id (Long), index (Integer), title, desc, cover_image, type, group_id (Long), total, … */
public abstract class IDJXDramaListener {
    /** A view laid over each episode page, or null for none. */
    public View createCustomView(ViewGroup container, Map<String, Object> map) { return null; }
    public void onDJXRequestSuccess(List<Map<String, Object>> list) {}
    public void onDJXPageChange(int position, Map<String, Object> map) {}
    public void onDJXVideoPlay(Map<String, Object> map) {}
    public void onDJXVideoPause(Map<String, Object> map) {}
    public void onDJXVideoContinue(Map<String, Object> map) {}
    public void onDJXVideoCompletion(Map<String, Object> map) {}
    public void onDramaSwitch(Map<String, Object> map) {}
}
