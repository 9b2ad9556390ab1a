// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): loading indicator (a plain View).
package com.bytedance.sdk.djx.core.business.view.loading;

import android.content.Context;
import android.util.AttributeSet;

public class DJXDoubleColorBallAnimationView extends android.view.View {
    public DJXDoubleColorBallAnimationView(Context context) {
        super(context);
    }

    public DJXDoubleColorBallAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
