/*
 * Wraps an optional IDJXDrawListener so that the draw feed's request, page, video, drama and
 * channel-tab events are written to the debug log and then passed to the delegate. The delegate is
 * set once and may be null, in which case the events are only logged. The method order in each
 * override is fixed: log, then forward with the same arguments. There are two exceptions. Duration
 * changes are forwarded without logging. The custom-view hook only returns the delegate's view, or
 * null.
 */
package com.elreto.klduanju.utils;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener;

import java.util.List;
import java.util.Map;

/**
 * Draw-feed listener that logs each callback and passes it on to the wrapped listener, if any;
 * createCustomView returns the wrapped listener's view.
 */
public class DefaultDrawListener extends IDJXDrawListener {
    private static final String TAG = "DefaultDrawListener";
    /**
     * Null means log-only. It is final, so the target never changes during the listener's life.
     */
    private final IDJXDrawListener delegate;

    public DefaultDrawListener() {
        // Gives a listener that logs the events and forwards none.
        this(null);
    }

    public DefaultDrawListener(IDJXDrawListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createCustomView(ViewGroup container, Map<String, Object> map) {
        // Returns null without a delegate. Nothing is logged for this call.
        return delegate != null ? delegate.createCustomView(container, map) : null;
    }

    @Override
    public void onDJXRequestStart(Map<String, Object> map) {
        Log.d(TAG, "onDJXRequestStart " + map);
        // The request start is logged before the request success below, giving the full request
        // life in the log.
        if (delegate != null) delegate.onDJXRequestStart(map);
    }

    @Override
    public void onDJXRequestSuccess(List<Map<String, Object>> list) {
        Log.d(TAG, "onDJXRequestSuccess " + list);
        if (delegate != null) delegate.onDJXRequestSuccess(list);
    }

    @Override
    public void onDJXPageChange(int position, Map<String, Object> map) {
        Log.d(TAG, "onDJXPageChange " + position + ", " + map);
        // The page position is logged ahead of the map, so page changes can be followed even
        // without a delegate.
        if (delegate != null) delegate.onDJXPageChange(position, map);
    }

    @Override
    public void onDJXVideoPlay(Map<String, Object> map) {
        Log.d(TAG, "onDJXVideoPlay " + map);
        if (delegate != null) delegate.onDJXVideoPlay(map);
    }

    @Override
    public void onDJXVideoPause(Map<String, Object> map) {
        Log.d(TAG, "onDJXVideoPause " + map);
        if (delegate != null) delegate.onDJXVideoPause(map);
    }

    @Override
    public void onDJXVideoContinue(Map<String, Object> map) {
        Log.d(TAG, "onDJXVideoContinue " + map);
        if (delegate != null) delegate.onDJXVideoContinue(map);
    }

    @Override
    public void onDJXVideoCompletion(Map<String, Object> map) {
        Log.d(TAG, "onDJXVideoCompletion " + map);
        if (delegate != null) delegate.onDJXVideoCompletion(map);
    }

    @Override
    public void onDJXVideoOver(Map<String, Object> map) {
        Log.d(TAG, "onDJXVideoOver " + map);
        // Video over is reported separately from completion above, and each is logged and
        // forwarded on its own.
        if (delegate != null) delegate.onDJXVideoOver(map);
    }

    @Override
    public void onDramaSwitch(Map<String, Object> map) {
        Log.d(TAG, "onDramaSwitch " + map);
        if (delegate != null) delegate.onDramaSwitch(map);
    }

    @Override
    public void onDurationChange(long position) {
        // The only callback here that forwards without a log line.
        if (delegate != null) delegate.onDurationChange(position);
    }

    @Override
    public void onChannelTabChange(int channelType) {
        Log.d(TAG, "onChannelTabChange " + channelType);
        // The channel type is logged as a raw int.
        if (delegate != null) delegate.onChannelTabChange(channelType);
    }
}
