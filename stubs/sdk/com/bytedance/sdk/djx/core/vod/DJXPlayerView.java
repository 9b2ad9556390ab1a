// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): video view (a plain FrameLayout).
package com.bytedance.sdk.djx.core.vod;

import android.content.Context;
import android.util.AttributeSet;

public class DJXPlayerView extends android.widget.FrameLayout {
    public DJXPlayerView(Context context) {
        super(context);
    }

    public DJXPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
