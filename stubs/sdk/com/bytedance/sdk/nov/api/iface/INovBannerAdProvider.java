// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): gives the reader its bottom banner view.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.widget.AbsNovBannerView;

public interface INovBannerAdProvider {
    AbsNovBannerView getView();
}
