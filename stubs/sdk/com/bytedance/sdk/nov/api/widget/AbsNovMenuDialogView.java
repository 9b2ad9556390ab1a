// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): a custom reader menu panel.
package com.bytedance.sdk.nov.api.widget;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AbsNovMenuDialogView extends FrameLayout {
    public AbsNovMenuDialogView(Context context) {
        super(context);
    }

    public abstract void onMenuDialogShow();

    public abstract void onMenuDialogHide();

    public abstract void updateByTheme(int currentThemeColor);
}
