// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): an app-made page (an ad) inside a drama detail.
package com.bytedance.sdk.djx;

import android.view.View;

public interface IDJXCustomView {
    void notifyListener(IDJXNotifyListener listener);

    void createHolder(int position, int index);

    View bindHolder(int position, int index);

    void selectHolder(int position, int index);

    void onDestroy();

    interface IDJXNotifyListener {
        /** Removes the page. */
        void notifyDelete();
    }
}
