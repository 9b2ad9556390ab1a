// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): lets the app lock a page.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.model.NovPage;

public interface INovLockerInterceptor {
    boolean onInterceptPage(NovPage page);
}
