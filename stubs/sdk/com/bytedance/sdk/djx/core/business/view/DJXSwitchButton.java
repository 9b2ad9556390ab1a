// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): switch (a plain CompoundButton: click toggles isChecked).
package com.bytedance.sdk.djx.core.business.view;

import android.content.Context;
import android.util.AttributeSet;

public class DJXSwitchButton extends android.widget.CompoundButton {
    public DJXSwitchButton(Context context) {
        super(context);
    }

    public DJXSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
