package com.elreto.klduanju.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper that is safe to call from any thread; a null message shows nothing.
 */
public final class TToast {

    private TToast() {
    }

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        if (context == null || msg == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        CommonThread.runOnUiThread(() -> Toast.makeText(appContext, msg, duration).show());
    }
}
