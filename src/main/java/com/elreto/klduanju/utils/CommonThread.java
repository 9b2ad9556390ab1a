/*
 * Posts Runnables to the main thread through one shared Handler bound to the main Looper, either
 * immediately or after a delay; a null delay throws NullPointerException when it is unboxed.
 */
package com.elreto.klduanju.utils;

import android.os.Handler;
import android.os.Looper;

public final class CommonThread {
    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private CommonThread() {

    }

    public static void runOnUiThread(Runnable task) {
        mainThreadHandler.post(task);
    }

    public static void runOnUiThreadDelayed(Runnable task, Long delayMills) {
        mainThreadHandler.postDelayed(task, delayMills);
    }

}
