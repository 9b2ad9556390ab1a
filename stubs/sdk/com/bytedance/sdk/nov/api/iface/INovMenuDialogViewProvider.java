// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): gives the reader a custom menu panel.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.widget.AbsNovMenuDialogView;

public interface INovMenuDialogViewProvider {
    AbsNovMenuDialogView getView();
}
