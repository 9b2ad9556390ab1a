/*
 * Shows a full-screen splash ad and then opens MainActivity. onCreate installs an empty
 * FrameLayout, starts a MAX_SHOW_MS timer and requests the ad. The timer, a load error, an
 * unusable load result and a skip all end in goToMainActivity. The isGone flag makes that
 * navigation happen once, whichever of these comes first.
 */
package com.elreto.klduanju.ad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.elreto.klduanju.MainActivity;
import com.elreto.klduanju.utils.CsjAdHolder;
import com.elreto.klduanju.utils.UIUtil;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;

/**
 * Open-screen ad shown after the SDKs have started. When the ad is skipped, fails to load, or
 * has not finished within MAX_SHOW_MS, MainActivity is opened and this screen finishes.
 */
public class CSJSplashActivity extends AppCompatActivity {
    private static final String TAG = "CSJSplashActivity";
    private static final String SPLASH_CODE_ID = "900000100";
    /**
     * The timer runs from onCreate, not from when the ad appears, so a shown ad is also cut off:
     * an ad that loads at 1.2 s and is not skipped is left at 5 s.
     */
    private static final long MAX_SHOW_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout container;
    /**
     * Set by the first goToMainActivity call. Later calls return at once, and an ad that loads
     * after that is not shown.
     */
    private boolean isGone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        // The timer is posted before the load starts, so the screen still moves on if the load
        // never calls back.
        handler.postDelayed(this::goToMainActivity, MAX_SHOW_MS);
        loadSplashAd();
    }

    private void loadSplashAd() {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(SPLASH_CODE_ID)
                .setImageAcceptedSize(UIUtil.getScreenWidth(this), UIUtil.getScreenHeight(this))
                .build();
        // The native loader is built from CsjAdHolder's instance, with this activity as its
        // context.
        TTAdNative adNative = CsjAdHolder.INSTANCE.get().createAdNative(this);
        adNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "load splash ad error: " + code + ", " + message);
                goToMainActivity();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                View splashView = ad == null ? null : ad.getSplashView();
                // A null ad or view, an earlier timeout or a closing activity all go straight on,
                // because the ad would not be seen.
                if (splashView == null || isGone || isFinishing()) {
                    goToMainActivity();
                    return;
                }
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d(TAG, "splash ad shown");
                    }

                    @Override
                    public void onAdSkip() {
                        goToMainActivity();
                    }
                });
                // Clears the container first so that only one splash view is ever in it.
                container.removeAllViews();
                container.addView(splashView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    private void goToMainActivity() {
        if (isGone) {
            return;
        }
        isGone = true;
        // Drops the pending timeout so it cannot fire after navigation has already started.
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(this, MainActivity.class));
        // Zero animations make the switch to MainActivity happen without a transition.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy() {
        // If the screen is left some other way, such as back, the timer is removed and
        // MainActivity is not opened.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
