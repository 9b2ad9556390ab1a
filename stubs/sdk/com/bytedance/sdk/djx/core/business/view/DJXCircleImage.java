// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): circular cover image view (a plain ImageView).
package com.bytedance.sdk.djx.core.business.view;

import android.content.Context;
import android.util.AttributeSet;

public class DJXCircleImage extends android.widget.ImageView {
    public DJXCircleImage(Context context) {
        super(context);
    }

    public DJXCircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
