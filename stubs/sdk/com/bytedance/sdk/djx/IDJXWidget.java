// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): a widget (feed, detail, home, history).
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {
    Fragment getFragment();

    void destroy();

    /** Shows the episode with this index (1-based) of the current drama. */
    void setCurrentDramaIndex(int index);

    int getCurrentDramaIndex();

    /** Shows the page at this position. */
    void setCurrentPage(int position);

    void seekTo(long ms);

    /** Redraws the current page with the latest state and plays it if it is now unlocked. */
    void backRefresh();

    void openDramaGallery();

    void openMoreDialog();

    void setSpeedPlay(float speed, DJXPlaySpeedScope scope);
}
