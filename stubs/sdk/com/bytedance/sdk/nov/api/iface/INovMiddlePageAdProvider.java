// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): an ad page shown every few pages.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.widget.AbsNovPageView;

public interface INovMiddlePageAdProvider {
    int getPageInterval();

    AbsNovPageView getView();
}
