/*
 * Wraps an optional IDJXAdListener so that every ad event reported by the drama SDK is written to
 * the debug log before the delegate sees it. The delegate is fixed at construction. With a null
 * delegate, each callback only logs. Every override logs first and then forwards the same
 * arguments untouched, so the log lines appear in the same order as the calls.
 */
package com.elreto.klduanju.utils;

import android.util.Log;

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;

import java.util.Map;

/**
 * Unlock-ad listener that logs each callback and passes it on to the wrapped listener, if any.
 */
public class DefaultAdListener extends IDJXAdListener {
    private static final String TAG = "DefaultAdListener";
    /**
     * Null means log-only. It is final, so the target cannot be changed after construction.
     */
    private final IDJXAdListener delegate;

    public DefaultAdListener() {
        // Gives a listener that logs every event and forwards none.
        this(null);
    }

    public DefaultAdListener(IDJXAdListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDJXAdRequest(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdRequest " + map);
        // Every callback repeats the null check, so a log-only instance never throws on a missing
        // delegate. Forwarding runs on whatever thread the SDK used for the call.
        if (delegate != null) delegate.onDJXAdRequest(map);
    }

    @Override
    public void onDJXAdFillFail(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdFillFail " + map);
        if (delegate != null) delegate.onDJXAdFillFail(map);
    }

    @Override
    public void onDJXAdRequestSuccess(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdRequestSuccess " + map);
        if (delegate != null) delegate.onDJXAdRequestSuccess(map);
    }

    @Override
    public void onDJXAdRequestFail(int code, String msg, Map<String, Object> map) {
        // The code and message are logged ahead of the map, so a failed request can be read from
        // the log even without a delegate.
        Log.d(TAG, "onDJXAdRequestFail " + code + ", " + msg + ", " + map);
        if (delegate != null) delegate.onDJXAdRequestFail(code, msg, map);
    }

    @Override
    public void onDJXAdShow(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdShow " + map);
        if (delegate != null) delegate.onDJXAdShow(map);
    }

    @Override
    public void onDJXAdPlayStart(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdPlayStart " + map);
        if (delegate != null) delegate.onDJXAdPlayStart(map);
    }

    @Override
    public void onDJXAdPlayPause(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdPlayPause " + map);
        if (delegate != null) delegate.onDJXAdPlayPause(map);
    }

    @Override
    public void onDJXAdPlayContinue(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdPlayContinue " + map);
        if (delegate != null) delegate.onDJXAdPlayContinue(map);
    }

    @Override
    public void onDJXAdPlayComplete(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdPlayComplete " + map);
        if (delegate != null) delegate.onDJXAdPlayComplete(map);
    }

    @Override
    public void onDJXAdClicked(Map<String, Object> map) {
        Log.d(TAG, "onDJXAdClicked " + map);
        if (delegate != null) delegate.onDJXAdClicked(map);
    }

    @Override
    public void onRewardVerify(Map<String, Object> map) {
        Log.d(TAG, "onRewardVerify " + map);
        // Reward verification is only logged and forwarded. Any reward decision belongs to the
        // delegate.
        if (delegate != null) delegate.onRewardVerify(map);
    }

    @Override
    public void onSkippedVideo(Map<String, Object> map) {
        Log.d(TAG, "onSkippedVideo " + map);
        // A skip is handled the same way as every other event: log, then forward.
        if (delegate != null) delegate.onSkippedVideo(map);
    }
}
