// Stand-in for the short-video SDK (com.bytedance.sdk.dp): init, start and the widget factory. The catalogue is videos.json;
// likes and seen videos are kept in SharedPreferences "dp_sdk".
package com.bytedance.sdk.dp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class DPSdk {
    static final class Video { long id; String title; String author; String category; int duration; int likes; String cover; String url; }

    static final class Data { int adInterval; List<Video> videos; }

    public interface StartListener {
        void onStartComplete(boolean isSuccess, String message);
    }

    private static Context context;
    private static boolean started;
    static Data data;
    static SharedPreferences prefs;

    private DPSdk() { }

    /**
     * This stub keeps only the application context and ignores both configName and config, unlike
     * the SDK, which sets itself up from the named settings file and the given options during
     * init.
     */
    public static void init(Context ctx, String configName, DPSdkConfig config) {
        context = ctx.getApplicationContext();
    }

    /** Loads the catalogue; answers on the main thread. */
    public static void start(StartListener listener) {
        if (context != null && data == null) {
            try (Reader r = new InputStreamReader(DPSdk.class.getResourceAsStream("videos.json"), StandardCharsets.UTF_8)) {
                data = new Gson().fromJson(r, Data.class);
                prefs = context.getSharedPreferences("dp_sdk", Context.MODE_PRIVATE);
            } catch (Exception e) {
                data = null;
            }
        }
        started = data != null;
        boolean ok = started;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onStartComplete(ok, ok ? "success" : "DPSdk.init not called or videos.json missing"));
        }
    }

    public static boolean isStartSuccess() { return started; }

    /** null until started. */
    public static Factory factory() { return started ? new Factory() : null; }

    public static class Factory {
        public IDPWidget createDraw(DPWidgetDrawParams params) {
            DPDrawFragment f = DPDrawFragment.create(params != null ? params : DPWidgetDrawParams.obtain());
            return () -> f;
        }
    }
}
