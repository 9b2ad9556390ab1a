/*
 * Answers the drama SDK's unlock flow either by forwarding to a delegate or by confirming on its
 * own. The choice is fixed at construction by whether the delegate is null. Only the start
 * callback has a fallback. The end callback logs and forwards. The custom-ad request is forwarded
 * or left unanswered.
 */
package com.elreto.klduanju.utils;

import android.util.Log;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod;
import com.bytedance.sdk.djx.model.DJXUnlockModeType;

import java.util.Map;

/**
 * Unlock flow: with a wrapped listener every call goes to it; without one, a locked episode is
 * confirmed at once for lockSet episodes by reward ad.
 */
public class DefaultDramaUnlockListener implements IDJXDramaUnlockListener {
    private static final String TAG = "DefaultDramaUnlock";
    /**
     * Copied as is into every default unlock info. There is no range check, so zero or a negative
     * value is passed through.
     */
    private final int lockSet;
    private final IDJXDramaUnlockListener delegate;

    public DefaultDramaUnlockListener(int lockSet, IDJXDramaUnlockListener delegate) {
        this.lockSet = lockSet;
        this.delegate = delegate;
    }

    @Override
    public void unlockFlowStart(DJXDrama drama, UnlockCallback callback, Map<String, Object> map) {
        if (delegate != null) {
            delegate.unlockFlowStart(drama, callback, map);
            // The early return keeps the default confirm from running as well as the delegate.
            return;
        }
        // Confirms synchronously inside the call. The drama must not be null here, since drama.id
        // is read without a check.
        callback.onConfirm(new DJXDramaUnlockInfo(drama.id, lockSet, DJXDramaUnlockMethod.METHOD_AD,
                false, null, false, DJXUnlockModeType.UNLOCKTYPE_DEFAULT));
    }

    @Override
    public void unlockFlowEnd(DJXDrama drama, UnlockErrorStatus errCode, Map<String, Object> map) {
        // A null drama is logged with id 0 instead of failing.
        Log.d(TAG, "unlockFlowEnd " + (drama != null ? drama.id : 0) + ", " + errCode);
        if (delegate != null) delegate.unlockFlowEnd(drama, errCode, map);
    }

    @Override
    public void showCustomAd(DJXDrama drama, CustomAdCallback callback) {
        // Without a delegate the callback is never invoked.
        if (delegate != null) delegate.showCustomAd(drama, callback);
    }
}
