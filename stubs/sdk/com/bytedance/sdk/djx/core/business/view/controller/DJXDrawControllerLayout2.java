// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the layer of a player page that knows what it shows.
package com.bytedance.sdk.djx.core.business.view.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bytedance.sdk.djx.model.DramaDetail;

public class DJXDrawControllerLayout2 extends FrameLayout {
    private DramaDetail dramaDetail;

    public DJXDrawControllerLayout2(Context context) {
        super(context);
    }

    public DJXDrawControllerLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DramaDetail getDramaDetail() { return dramaDetail; }

    public void setDramaDetail(DramaDetail detail) { dramaDetail = detail; }
}
