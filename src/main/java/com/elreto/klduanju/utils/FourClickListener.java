package com.elreto.klduanju.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that fires onTimesClick on the fourth click in a row, each within 500 ms of the
 * previous one.
 */
public abstract class FourClickListener implements View.OnClickListener {
    private static final int TIMES = 4;
    private static final long INTERVAL_MS = 500;

    private int count = 0;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        count = (now - lastClickTime <= INTERVAL_MS) ? count + 1 : 1;
        lastClickTime = now;
        if (count >= TIMES) {
            count = 0;
            onTimesClick(v);
        }
    }

    public abstract void onTimesClick(View clickView);
}
