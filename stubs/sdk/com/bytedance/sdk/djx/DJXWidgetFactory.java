// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): makes the widgets; null before a successful start.
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.core.DJXListFragment;
import com.bytedance.sdk.djx.core.DJXPlayerFragment;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHistoryParam;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

public class DJXWidgetFactory {
    public IDJXWidget createDraw(DJXWidgetDrawParams params) {
        return DJXSdk.isStartSuccess() ? DJXPlayerFragment.feed(params) : null;
    }

    public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams p) {
        return DJXSdk.isStartSuccess() ? DJXPlayerFragment.detail(p.mId, p.mIndex, p.mConfig, p.mCurrentDuration, null, null) : null;
    }

    public IDJXWidget createDramaHome(DJXWidgetDramaHomeParams params) {
        return DJXSdk.isStartSuccess() ? DJXListFragment.home(params) : null;
    }

    public IDJXWidget create(DJXWidgetDramaHistoryParam params) {
        return DJXSdk.isStartSuccess() ? DJXListFragment.history(params) : null;
    }
}
