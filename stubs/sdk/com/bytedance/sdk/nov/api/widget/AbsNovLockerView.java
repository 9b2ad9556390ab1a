// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): the view shown on a locked chapter.
package com.bytedance.sdk.nov.api.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public abstract class AbsNovLockerView extends FrameLayout {
    public AbsNovLockerView(Context context) {
        super(context);
    }

    public abstract View getUnlockButton();

    public abstract void setUnlockButton(View unlockButton);

    public abstract int getRealMeasureHeight();

    public abstract void updateByTheme(int currentThemeColor);
}
