// Stand-in for the app-log SDK (com.bytedance.applog): only the version the app shows.
package com.bytedance.applog;

public final class AppLog {
    private AppLog() {
    }

    public static String getSdkVersion() {
        return "stand-in-1.0";
    }
}
