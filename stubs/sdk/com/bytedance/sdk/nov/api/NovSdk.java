// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): init, start, service and widget factory.
package com.bytedance.sdk.nov.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.djx.model.DJXError;

public final class NovSdk {
    private static Application app;
    private static NovSdkConfig config;
    private static NovStore store;
    private static final NovFactory FACTORY = new NovFactory();

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message, DJXError error);
    }

    private NovSdk() { }

    public static void init(Application application, String configName, NovSdkConfig sdkConfig) {
        app = application;
        config = sdkConfig != null ? sdkConfig : new NovSdkConfig();
    }

    /** Loads the catalogue; answers on the main thread. */
    public static void start(StartListener listener) {
        boolean ok = app != null;
        if (ok && store == null) store = new NovStore(app);
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onStartComplete(ok,
                ok ? "success" : "NovSdk.init not called", ok ? null : NovStore.error(-1, "NovSdk.init not called")));
    }

    /** null until started. */
    public static INovService service() { return store; }

    /** null until started. */
    public static NovFactory factory() { return store == null ? null : FACTORY; }

    static NovStore store() { return store; }

    static Application app() { return app; }

    static NovSdkConfig config() { return config; }
}
