// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the app's own ad pages inside a drama detail.
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.IDJXCustomView;

import java.util.List;

public interface IDJXDramaAdCustomProvider {
    /** Page positions (0-based) at which an ad page is put between the episodes. */
    List<Integer> getDetailDrawAdPositions();

    IDJXCustomView getDetailAdDrawView();
}
