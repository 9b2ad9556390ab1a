// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): gives the reader a custom locker view.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.widget.AbsNovLockerView;

public interface INovLockerViewProvider {
    AbsNovLockerView getView();
}
