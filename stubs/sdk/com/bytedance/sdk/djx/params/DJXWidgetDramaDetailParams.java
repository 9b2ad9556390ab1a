// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): parameters of a drama detail widget.
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public class DJXWidgetDramaDetailParams {
    public enum DJXDramaEnterFrom { DEFAULT, SKIT_MIXED }

    public long mId;
    public int mIndex;
    public DJXDramaDetailConfig mConfig;
    public int mCurrentDuration;
    public String mFromGid;
    public DJXDramaEnterFrom mFrom = DJXDramaEnterFrom.DEFAULT;

    public static DJXWidgetDramaDetailParams obtain(long id, int index, DJXDramaDetailConfig config) {
        DJXWidgetDramaDetailParams p = new DJXWidgetDramaDetailParams();
        p.mId = id;
        p.mIndex = index;
        p.mConfig = config;
        return p;
    }

    /** Start position in milliseconds. */
    public DJXWidgetDramaDetailParams currentDuration(int ms) { mCurrentDuration = ms; return this; }
    public DJXWidgetDramaDetailParams fromGid(String gid) { mFromGid = gid; return this; }
    public DJXWidgetDramaDetailParams from(DJXDramaEnterFrom from) { mFrom = from; return this; }
}
