// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): rounded cover image view (a plain ImageView).
package com.bytedance.sdk.djx.core.business.view;

import android.content.Context;
import android.util.AttributeSet;

public class DJXRoundImageView extends android.widget.ImageView {
    public DJXRoundImageView(Context context) {
        super(context);
    }

    public DJXRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
