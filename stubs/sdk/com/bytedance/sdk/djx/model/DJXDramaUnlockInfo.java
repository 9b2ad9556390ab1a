// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the app's answer to an unlock request.
package com.bytedance.sdk.djx.model;

import java.util.Map;

public class DJXDramaUnlockInfo {
    private final long dramaId;
    private final int lockSet;
    private final boolean cancelUnlock;

    /** lockSet: episodes to unlock; cancelUnlock: the user declined (the ad method, toast flag, extra and mode are not varied here). */
    public DJXDramaUnlockInfo(long dramaId, int lockSet, DJXDramaUnlockMethod method, boolean showToast,
                              Map<String, Object> extra, boolean cancelUnlock, DJXUnlockModeType modeType) {
        this.dramaId = dramaId;
        this.lockSet = lockSet;
        this.cancelUnlock = cancelUnlock;
    }

    public long getDramaId() { return dramaId; }

    public int getLockSet() { return lockSet; }

    public boolean isCancelUnlock() { return cancelUnlock; }
}
