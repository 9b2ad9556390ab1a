// Stand-in for the short-video SDK (com.bytedance.sdk.dp): options of the draw (video feed) widget.
package com.bytedance.sdk.dp;

import android.view.View;

public class DPWidgetDrawParams {
    boolean showGuide = true;
    int titleTopMargin;
    int adOffset;
    int drawContentType;
    boolean hideClose;
    View.OnClickListener closeListener;
    IDPAdListener adListener;
    IDPDrawListener listener;

    public static DPWidgetDrawParams obtain() { return new DPWidgetDrawParams(); }

    public DPWidgetDrawParams showGuide(boolean show) { showGuide = show; return this; }

    /** dp above the title. */
    public DPWidgetDrawParams titleTopMargin(int dp) { titleTopMargin = dp; return this; }

    /** dp below the ad label. */
    public DPWidgetDrawParams adOffset(int dp) { adOffset = dp; return this; }

    /**
     * Nothing in this stub reads drawContentType, so every type gives the same feed of catalogue
     * videos with ad slots, unlike the SDK, which uses this value to choose what kind of content
     * the draw feed shows.
     */
    public DPWidgetDrawParams drawContentType(int type) { drawContentType = type; return this; }

    public DPWidgetDrawParams hideClose(boolean hide, View.OnClickListener listener) {
        hideClose = hide;
        closeListener = listener;
        return this;
    }

    public DPWidgetDrawParams adListener(IDPAdListener l) { adListener = l; return this; }

    public DPWidgetDrawParams listener(IDPDrawListener l) { listener = l; return this; }
}
