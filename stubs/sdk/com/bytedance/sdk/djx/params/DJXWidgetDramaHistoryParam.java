// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): parameters of the watch-history widget.
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public class DJXWidgetDramaHistoryParam {
    public enum PageType { USER_DRAMA_HISTORY_PAGE }

    public PageType mPageType = PageType.USER_DRAMA_HISTORY_PAGE;
    public String mScene;
    public boolean mHideCloseIcon;
    public int mWidth;
    public int mHeight;
    public DJXDramaDetailConfig mConfig;
    public IDJXDrawListener mListener;
    public IDJXDramaListener mDramaListener;
    public IDJXAdListener mAdListener;

    public static DJXWidgetDramaHistoryParam obtain(DJXDramaDetailConfig config) {
        DJXWidgetDramaHistoryParam p = new DJXWidgetDramaHistoryParam();
        p.mConfig = config;
        return p;
    }

    public DJXWidgetDramaHistoryParam listener(IDJXDrawListener listener) { mListener = listener; return this; }
    public DJXWidgetDramaHistoryParam dramaListener(IDJXDramaListener listener) { mDramaListener = listener; return this; }
    public DJXWidgetDramaHistoryParam dramaAdListener(IDJXAdListener listener) { mAdListener = listener; return this; }
}
