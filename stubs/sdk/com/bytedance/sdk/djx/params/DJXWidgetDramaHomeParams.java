// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): parameters of the drama home (list) widget.
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

import java.util.ArrayList;
import java.util.List;

public class DJXWidgetDramaHomeParams {
    public boolean mShowChangeBtn = true;
    public List<String> mTopDramaIds = new ArrayList<>();
    public DJXDramaDetailConfig mConfig;
    public IDJXDramaHomeListener mListener;

    public static DJXWidgetDramaHomeParams obtain(DJXDramaDetailConfig config) {
        DJXWidgetDramaHomeParams p = new DJXWidgetDramaHomeParams();
        p.mConfig = config;
        return p;
    }

    public DJXWidgetDramaHomeParams listener(IDJXDramaHomeListener listener) { mListener = listener; return this; }
}
