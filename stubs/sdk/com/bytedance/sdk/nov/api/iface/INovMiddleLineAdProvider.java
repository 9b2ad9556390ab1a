// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): ad lines placed between the lines of a page.
package com.bytedance.sdk.nov.api.iface;

import com.bytedance.sdk.nov.api.widget.AbsNovLineView;

public interface INovMiddleLineAdProvider {
    int getStartLineNumber();

    int getInsertInterval(int originalPageSize);

    AbsNovLineView getView();
}
