// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): parameters of the drama draw (feed) widget.
package com.bytedance.sdk.djx.params;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public class DJXWidgetDrawParams {
    /** Replaces the SDK's own detail page when the feed's "enter" control is tapped. */
    public interface IDramaEnterDelegate {
        void onEnter(Context context, DJXDrama drama, int duration);
    }

    public int mDramaFree = 1;
    public long mTopDramaId = -1;
    public boolean mHideDramaEnter;
    public IDJXDrawListener mListener;
    public IDJXDramaListener mDramaListener;
    public IDJXAdListener mAdListener;
    public DJXDramaDetailConfig mDetailConfig;
    public IDramaEnterDelegate mEnterDelegate;

    public static DJXWidgetDrawParams obtain() { return new DJXWidgetDrawParams(); }

    public DJXWidgetDrawParams dramaFree(int free) { mDramaFree = free; return this; }
    public DJXWidgetDrawParams topDramaId(int id) { mTopDramaId = id; return this; }
    public DJXWidgetDrawParams hideDramaEnter(boolean hide) { mHideDramaEnter = hide; return this; }
    public DJXWidgetDrawParams listener(IDJXDrawListener listener) { mListener = listener; return this; }
    public DJXWidgetDrawParams dramaListener(IDJXDramaListener listener) { mDramaListener = listener; return this; }
    public DJXWidgetDrawParams adListener(IDJXAdListener listener) { mAdListener = listener; return this; }
    public DJXWidgetDrawParams detailConfig(DJXDramaDetailConfig config) { mDetailConfig = config; return this; }
    public DJXWidgetDrawParams setEnterDelegate(IDramaEnterDelegate delegate) { mEnterDelegate = delegate; return this; }

    // The stand-in feed has one channel, no ads between pages and none of these SDK controls.
    public DJXWidgetDrawParams adOffset(int offset) { return this; }
    public DJXWidgetDrawParams drawContentType(int type) { return this; }
    public DJXWidgetDrawParams drawChannelType(int type) { return this; }
    public DJXWidgetDrawParams hideChannelName(boolean hide) { return this; }
    public DJXWidgetDrawParams hideLikeButton(boolean hide) { return this; }
    public DJXWidgetDrawParams hideFavorButton(boolean hide) { return this; }
    public DJXWidgetDrawParams hideDramaInfo(boolean hide) { return this; }
    public DJXWidgetDrawParams hideDoubleClickLike(boolean hide) { return this; }
    public DJXWidgetDrawParams hideClose(boolean hide, View.OnClickListener listener) { return this; }
}
