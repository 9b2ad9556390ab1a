// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the player's pager (a plain ViewPager).
package com.bytedance.sdk.djx.core.business.view;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalViewPager extends androidx.viewpager.widget.ViewPager {
    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
