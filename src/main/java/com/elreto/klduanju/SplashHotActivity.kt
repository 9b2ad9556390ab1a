/*
 * Gates startup on a saved privacy-consent flag, then initializes and starts the ad and content
 * holders before leaving the splash screen. onCreate either shows PrivacyDialog or goes straight
 * to initSDK. initSDK runs clickInit before clickStart, and that order is required because
 * clickStart refuses to run until hasInit is set. After the ad SDK reports success, a main-thread
 * runnable polls until startSdkCount reaches totalSdkCount, then sets CsjSDKConst.isStartSuccess
 * and opens CSJSplashActivity. If the start fails, MainActivity opens instead.
 */
package com.elreto.klduanju

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elreto.klduanju.ad.CSJSplashActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.utils.CsjAdHolder
import com.elreto.klduanju.utils.DJXHolder
import com.elreto.klduanju.utils.NovHolder
import com.elreto.klduanju.video.utils.DPHolder
import com.elreto.klduanju.views.PrivacyDialog
import com.bytedance.sdk.openadsdk.TTAdSdk

class SplashHotActivity: AppCompatActivity() {
    /**
     * Assigned in onCreate and passed to DJXHolder, NovHolder and DPHolder, so it must be set
     * before initSDK runs.
     */
    @Volatile
    lateinit var instance: Application

    /**
     * Counts holders that have finished starting; handleTimerCounterLogic compares it with
     * totalSdkCount.
     */
    internal var startSdkCount = 0
    private var totalSdkCount = 0
    /**
     * Set by clickInit so the holders' init calls run at most once per activity instance.
     */
    private var hasInit = false

    // 使用 by lazy 延迟初始化 SharedPreferences
    private val sharedPreferences: SharedPreferences by lazy {
        getSharedPreferences(USER_PRIVACY_KEY, Context.MODE_PRIVATE)
    }

    /**
     * Bound to the main looper, so the polling runnable and the navigation posted from the SDK
     * callbacks run on the UI thread.
     */
    private val sHandler: Handler = Handler(Looper.getMainLooper())
    private val timeCounterRunnable = Runnable { handleTimerCounterLogic() }

    companion object {
        private const val TAG = "SplashActivity"
        const val USER_PRIVACY_KEY = "user_privacy_agree_status"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        instance = application
        setContentView(R.layout.activity_splash_custom)

        // A missing key reads as false, so the first launch shows the dialog; agreeing saves the
        // flag and then takes the same path as the else branch.
        if (!sharedPreferences.getBoolean(USER_PRIVACY_KEY, false)) {
            val privacyDialog = PrivacyDialog(this)
            privacyDialog.setAgreePrivacyListener {
                // 用户同意隐私协议
                sharedPreferences.edit().putBoolean(USER_PRIVACY_KEY, true).apply()
                // 加载下一个界面
                if (hasInit && CsjSDKConst.isStartSuccess) {
                    gotoCSJSplashActivity()
                } else {
                    initSDK()
                }
            }
            // Declining opens the home screen and finishes this activity without initializing any
            // SDK.
            privacyDialog.setDisagreePrivacyListener {
                // 用户不同意隐私协议（那就最小化app吧）
                val home = Intent(Intent.ACTION_MAIN)
                home.addCategory(Intent.CATEGORY_HOME)
                home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(home)
                finish()
            }
            privacyDialog.show()
        } else {
            if (hasInit && CsjSDKConst.isStartSuccess) {
                gotoCSJSplashActivity()
            } else {
                initSDK()
            }
        }
    }

    private fun initSDK() {
        clickInit()
        clickStart()
    }

    private fun clickInit() {
        if (!hasInit) {
            CsjAdHolder.init("5643896",App.instance)
            //init Lightquicksdk
            DJXHolder.init(instance)
            NovHolder.init(instance)
        }
        hasInit = true
    }

    private fun clickStart() {
        if (!hasInit) {
            Toast.makeText(application, "请先初始化", Toast.LENGTH_SHORT).show()
            return
        }
        // If an earlier start already completed, it skips starting again and goes straight to the
        // ad splash.
        if (CsjSDKConst.isStartSuccess) {
            gotoCSJSplashActivity()
            return
        }
        CsjAdHolder.start(object : TTAdSdk.Callback {
            override fun success() {
                Log.e(TAG, "CsjAdHolder init success")
                // Both counters are reset so counting for this start begins from zero;
                // totalSdkCount ends at 3, one for each holder.
                startSdkCount = 0
                totalSdkCount = 0
                /**
                 * 启动短剧sdks
                 */
                DJXHolder.start { b ->
                    Bus.getInstance().sendEvent(DJXStartEvent(b))
                    startSdkCount++
                }
                NovHolder.start { b ->
                    Bus.getInstance().sendEvent(DJXStartEvent(b))
                    startSdkCount++
                }
                DPHolder.init(instance)
                // DPHolder.init takes no callback, so it is counted as started right after the
                // call.
                startSdkCount++
                totalSdkCount++ // dpsdk
                totalSdkCount++ // lightSdk
                totalSdkCount++ // NovSdk

                sHandler.post(timeCounterRunnable)


            }

            // On failure the ad splash is skipped and the main screen opens.
            override fun fail(p0: Int, p1: String?) {
                Log.e(TAG, "start fail,code = $p0 ,msg = $p1")
                // Posting to sHandler keeps navigation on the main thread.
                sHandler.post { gotoMainActivity() }
            }
        })
    }

    private fun handleTimerCounterLogic() {
        // Example: once the DJXHolder and NovHolder callbacks have fired and DPHolder has been
        // counted, startSdkCount is 3 and equals totalSdkCount, so navigation proceeds.
        if (totalSdkCount == startSdkCount) {
            sHandler.removeCallbacks(timeCounterRunnable)
            CsjSDKConst.isStartSuccess = true
            /**
             * 完成后跳转到第一个带广告的页面
             */
            gotoCSJSplashActivity()
        } else {
            // Not all holders have reported yet, so the check runs again in 100 ms. The loop ends
            // only when the counts match or onDestroy removes it.
            sHandler.postDelayed(timeCounterRunnable, 100)
        }
    }

    private fun gotoMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Both goto methods finish this activity, so pressing back does not return to the splash
     * screen.
     */
    private fun gotoCSJSplashActivity() {
        val intent = Intent(this, CSJSplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending polls so the runnable cannot navigate from a destroyed activity.
        sHandler.removeCallbacks(timeCounterRunnable)
    }


}
