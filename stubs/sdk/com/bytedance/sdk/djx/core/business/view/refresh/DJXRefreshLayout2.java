// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): pull-to-refresh layout (a plain SwipeRefreshLayout).
package com.bytedance.sdk.djx.core.business.view.refresh;

import android.content.Context;
import android.util.AttributeSet;

public class DJXRefreshLayout2 extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
    public DJXRefreshLayout2(Context context) {
        super(context);
    }

    public DJXRefreshLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
