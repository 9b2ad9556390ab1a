// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): entry point (init, start, service, widgets).
package com.bytedance.sdk.djx;

import android.content.Context;

import com.bytedance.sdk.djx.core.DJXServiceImpl;
import com.bytedance.sdk.djx.model.DJXError;

public final class DJXSdk {
    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message, DJXError error);
    }

    private static final DJXWidgetFactory FACTORY = new DJXWidgetFactory();
    private static DJXSdkConfig sConfig;
    private static boolean sStarted;

    /** settingFile names the vendor's settings asset; the stand-in needs none. */
    public static void init(Context context, String settingFile, DJXSdkConfig config) {
        sConfig = config;
        DJXServiceImpl.get().init(context);
    }

    /** Loads the catalogue; the listener is told the result at once. */
    public static void start(StartListener listener) {
        sStarted = DJXServiceImpl.get().start();
        if (listener != null) {
            listener.onStartComplete(sStarted, sStarted ? "success" : "init not called or catalogue missing",
                    sStarted ? null : new DJXError(-1, "start failed"));
        }
    }

    public static boolean isStartSuccess() { return sStarted; }

    public static IDJXService service() { return DJXServiceImpl.get(); }

    public static DJXWidgetFactory factory() { return FACTORY; }

    public static String getVersion() { return "1.0.0-standin"; }

    public static boolean isTeenagerMode() {
        return sConfig != null && sConfig.privacyController != null && sConfig.privacyController.isTeenagerMode();
    }
}
