// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): an ad line placed between text lines.
package com.bytedance.sdk.nov.api.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class AbsNovLineView extends FrameLayout {
    public AbsNovLineView(Context context) {
        super(context);
    }

    public AbsNovLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void updateByTheme(int currentThemeColor);

    public abstract int getRealMeasureHeight();
}
