/*
 * Blocks app entry until privacy consent is stored in SecurePreferences, then initializes and
 * starts the SDK holders. When that is done, it routes either to a deep-link target in
 * MainActivity or to CSJSplashActivity. Consent leads to initSDK, which calls csjSDKInit and then
 * csjSDKStart. After the ad SDK reports success, two callback-driven starts and one synchronous
 * init are counted against a total. A main-looper runnable polls until the counts match, then sets
 * CsjSDKConst.isStartSuccess and dispatches. A start failure skips the counting and dispatches
 * directly.
 */
package com.elreto.klduanju

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.ad.CSJSplashActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CsjAdHolder
import com.elreto.klduanju.utils.DJXHolder
import com.elreto.klduanju.utils.NovHolder
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.video.utils.DPHolder
import com.elreto.klduanju.views.PrivacyDialog
import com.bytedance.sdk.openadsdk.TTAdSdk
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SplashActivity"
        const val USER_PRIVACY_KEY = "user_privacy_agree_status"
    }

    /**
     * Counts SDK starts that have reported back. The polling runnable compares it with
     * totalSdkCount.
     */
    var startSdkCount = 0
    private var totalSdkCount = 0

    /**
     * A main-looper handler, so that polling and dispatch after the ad SDK's callbacks run on the
     * UI thread.
     */
    private val sHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by csjSDKInit and held per activity instance, so every new SplashActivity begins
     * with false.
     */
    private var hasInit = false

    private val timeCounterRunnable = Runnable {
        handleTimerCounterLogic()
    }

    /**
     * Activity-level copy of the Application, assigned first in onCreate and passed to the DJX,
     * Nov and DP holders.
     */
    @Volatile
    lateinit var instance: Application

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = application
        
        AppUtil.toggleFullScreen(this, true)

        // When another activity already heads the task, a launch without data is dropped by
        // finishing. A launch that carries a URI falls through and is handled like a root launch.
        if (!isTaskRoot()) {
            val intent = intent
            if (intent?.data != null) {

            } else {
                finish()
                return
            }
        }

        setContentView(R.layout.activity_splash_custom)
        
        CsjSDKConfigManager.initialize(this)
        
        // A failed init is only logged, and execution continues to the consent check below.
        try {
            if (!SecurePreferences.isInited()) {
                SecurePreferences.init(applicationContext)
            }
        } catch (e: Exception) {
            ElretoLog.d("$TAG", e.message)
        }

        // When consent is false or absent, the dialog is shown. Agreeing stores true so later
        // launches skip the dialog, and refusing opens the home screen and finishes.
        if (!SecurePreferences.getBoolean(USER_PRIVACY_KEY, false)) {
            val dialog = PrivacyDialog(this)
            dialog.setAgreePrivacyListener {
                SecurePreferences.putBoolean(USER_PRIVACY_KEY, true)
                // 检查剪贴板邀请码
                AppUtil.checkClipboardForInvitation(this)
                // 这里初始化sdk
                if (hasInit && CsjSDKConst.isStartSuccess) {
                    // 已经初始化，直接处理 intent
                    dispatchSplashTarget()
                } else {
                    initSDK()
                }
            }
            dialog.setDisagreePrivacyListener {
                // 检查剪贴板邀请码
                AppUtil.checkClipboardForInvitation(this)
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
            dialog.show()
        } else {
            if (hasInit && CsjSDKConst.isStartSuccess) {
                // 已经初始化，直接处理 intent
                dispatchSplashTarget()
            } else {
                initSDK()
            }
        }
    }

    /**
     * Order matters: csjSDKStart returns early with a toast unless csjSDKInit has already set
     * hasInit.
     */
    private fun initSDK() {
        csjSDKInit()
        csjSDKStart()
    }

    /**
     * The holder init calls run at most once per activity instance, and hasInit becomes true
     * either way.
     */
    private fun csjSDKInit() {
        if (!hasInit) {
            CsjAdHolder.init(CsjSDKConst.SITE_ID, App.instance)
            DJXHolder.init(instance)
            NovHolder.init(instance)
        }
        hasInit = true
    }

    private fun csjSDKStart() {
        if (!hasInit) {
            Toast.makeText(application, "请先初始化", Toast.LENGTH_SHORT).show()
            return
        }
        // The flag lives in a process-wide object, so startup finished by an earlier splash
        // instance is reused without restarting.
        if (CsjSDKConst.isStartSuccess) {
            // 已经初始化，直接处理 intent
            dispatchSplashTarget()
            return
        }
        CsjAdHolder.start(object : TTAdSdk.Callback {
            // Failure is logged and the splash moves on to its target on the main looper.
            override fun fail(code: Int, msg: String?) {
                ElretoLog.e("$TAG", "start fail,code = $code ,msg = $msg")
                sHandler.post { dispatchSplashTarget() }
            }

            override fun success() {
                ElretoLog.d("$TAG", "CsjAdHolder初始化成功")
                // The counters are reset so that a repeated success starts counting again from
                // zero.
                startSdkCount = 0
                totalSdkCount = 0

                // The DJX and Nov starts report through callbacks. Each broadcasts a DJXStartEvent
                // with its result and adds one to startSdkCount.
                DJXHolder.start { isSuccess ->
                    Bus.getInstance().sendEvent(DJXStartEvent(isSuccess))
                    startSdkCount += 1
                }
                NovHolder.start { isSuccess ->
                    Bus.getInstance().sendEvent(DJXStartEvent(isSuccess))
                    startSdkCount += 1
                }
                // DPHolder.init counts as done as soon as it returns. Example: totalSdkCount ends
                // at 3 and startSdkCount at 1, so polling waits until both callbacks have fired
                // and raised it to 3.
                DPHolder.init(instance)
                startSdkCount += 1
                totalSdkCount += 1

                totalSdkCount += 1
                totalSdkCount += 1

                sHandler.post(timeCounterRunnable)
            }
        })
    }

    /**
     * Re-posts itself every 100 ms while the counts differ. The loop ends only when they match or
     * when onDestroy removes the runnable.
     */
    private fun handleTimerCounterLogic() {
        if (totalSdkCount == startSdkCount) {
            sHandler.removeCallbacks(timeCounterRunnable)
            // The flag is set before dispatch, so later splash launches in this process skip SDK
            // startup.
            CsjSDKConst.isStartSuccess = true
            dispatchSplashTarget()
        } else {
            sHandler.postDelayed(timeCounterRunnable, 100)
        }
    }

    private fun gotoMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Reads the activity's original intent. onNewIntent never calls setIntent, so later intents
     * are routed only by onNewIntent itself.
     */
    private fun dispatchSplashTarget() {
        // 处理 Intent
        if (intent != null && intent?.data != null) {
            handleDeepLink(intent) // 处理 DeepLink
        } else {
            gotoCSJSplashActivity() // 否则启动 CSJSplashActivity
        }
    }

    private fun gotoCSJSplashActivity() {
        startActivity(Intent(this, CSJSplashActivity::class.java))
        overridePendingTransition(0, 0)// 动画无效
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any pending poll so it cannot dispatch from a destroyed activity.
        sHandler.removeCallbacks(timeCounterRunnable)
    }

    /**
     * Routes immediately and does not wait for or check SDK startup.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        
        // 检查剪贴板邀请码
        AppUtil.checkClipboardForInvitation(this)
        
        intent?.let {
            // 判断是否是签到推送启动
            val msgType = it.getStringExtra("msgtype")
            // Only the sign-in reminder type is recorded, and only when SecurePreferences is
            // already initialized. Otherwise the marker is dropped.
            if (!msgType.isNullOrEmpty() && msgType == "signin_reminder_notification") {
                // 存储到待处理 Intent
                if (SecurePreferences.isInited()) {
                    SecurePreferences.putString("pending_intent_msg_type", "signin_reminder_notification")
                }
            }
            if (it.data != null) {
                handleDeepLink(it)
            } else {
                // 获取广告，默认获取开屏广告
                gotoCSJSplashActivity()
            }
        } ?: run {
            // 获取广告，默认获取开屏广告
            gotoCSJSplashActivity()
        }
    }

    /**
     * Expects query parameters action and param, param being JSON such as
     * {"dramaId":"12","channelCode":"c1"}. Missing either query value falls back to the ad splash;
     * a missing JSON key is left out of the extras, and unparsable JSON finishes without navigating.
     */
    private fun handleDeepLink(intent: Intent?) {
        val data: Uri? = intent?.data
        data?.let {
            val action = it.getQueryParameter("action")
            val param = it.getQueryParameter("param")
            if (action.isNullOrEmpty() || param.isNullOrEmpty()) {
                gotoCSJSplashActivity()
            } else {
                // 解析 param 中的参数
                try {
                    val jsonParam = JSONObject(param)
                    // optString yields a blank value for missing keys, so the emptiness checks
                    // below leave those extras out.
                    val dramaId = jsonParam.optString("dramaId")
                    val channelCode = jsonParam.optString("channelCode")
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("msgtype", "deeplink")
                    intent.putExtra("action", action)
                    if (!dramaId.isNullOrEmpty()) {
                        intent.putExtra("dramaId", dramaId)
                    }
                    if (!channelCode.isNullOrEmpty()) {
                        intent.putExtra("channelCode", channelCode)
                    }
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    ElretoLog.e("DeepLink", "参数解析失败: ${e.message}")
                    finish()
                }
            }
        } ?: run {
            // A missing URI opens MainActivity directly, unlike the ad-splash fallback used when
            // query values are missing.
            gotoMainActivity()
        }
    }
}
