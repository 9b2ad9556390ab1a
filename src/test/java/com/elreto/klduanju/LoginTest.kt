/*
 * Exercises WeChat login from several entry points: the 我的 tab's name, the task page's JavaScript
 * bridge and the two SDK login screens. Each path opens a login dialog. tapLogin ticks its
 * agreement box, taps login and returns the intent started toward WeChat, and authCode builds the
 * answer that AppFlow.weChatAnswers delivers back. Success is checked on several sides: the stored
 * user, the uid in LoginActivity and in the demo_login_ouid preferences, bus events recorded
 * through listen, the drama SDK's login state and the texts on screen.
 */
package com.elreto.klduanju

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.nov.api.NovSdk
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DJXLoginEvent
import com.elreto.klduanju.bus.event.LoginEvent
import com.elreto.klduanju.login.DjxLoginActivity
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.login.StoryLoginActivity
import com.elreto.klduanju.main.MyInfoFragment
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.views.DjxLoginDialog
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Collects every BusEvent posted after listen is called; tests call listen once the main
     * screen is up.
     */
    private val events = mutableListOf<BusEvent>()

    private fun listen() = Bus.getInstance().addListener { e: BusEvent -> events.add(e); Unit }

    /** The login dialog's agreement box and login button, as the user taps them; returns WeChat's request. */
    private fun tapLogin(dialog: android.app.Dialog): Intent? {
        dialog.findViewById<CheckBox>(R.id.system_login_agree).isChecked = true
        dialog.findViewById<View>(R.id.tv_login_btn_login).performClick()
        // Idles before reading, so work posted by the click has run and any started activity has
        // been recorded.
        AppFlow.idle()
        // Null when no activity was started.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * A successful answer (ERR_OK) with the given code and state "none".
     */
    private fun authCode(code: String) = SendAuth.Resp().apply { this.code = code; state = "none"; errCode = BaseResp.ErrCode.ERR_OK }

    @Test
    fun weChatLoginStoresTheUserAndLogsTheDramaSdkIn() {
        val main = AppFlow.toMain()
        listen()
        // Tab 4 holds MyInfoFragment; the 500 ms idle lets the fragment be created before it is
        // looked up.
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(4)!!.select()
        AppFlow.idle(500)
        val my = main.supportFragmentManager.fragments.first { it is MyInfoFragment }.requireView()
        my.findViewById<View>(R.id.tvName).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DjxLoginDialog
        // The agreement box unticked: no request, a tip
        dialog.findViewById<View>(R.id.tv_login_btn_login).performClick()
        assertEquals("需要先同意快乐短剧协议，才能登录", ShadowToast.getTextOfLatestToast())
        // No queued WeChat intent shows the unticked box stopped the request.
        assertNull(shadowOf(app).nextStartedActivity)

        val request = tapLogin(dialog)!!
        assertEquals("com.tencent.mm", request.component!!.packageName)
        // The scope is rebuilt from the intent's extras with SendAuth.Req, so this checks what was
        // actually sent.
        assertEquals("snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact", SendAuth.Req(request.extras).scope)

        AppFlow.weChatAnswers(authCode("c-1001"))
        // Login completes asynchronously; the wait ends once the drama SDK reports a login and the
        // dialog has closed.
        assertTrue(AppFlow.idleUntil { DJXSdk.service().isLogin && !dialog.isShowing })
        val user = DiscuzAPI.getElretoUserInfo()!!
        // The first login with this code creates the user, so it is reported as new.
        assertTrue(user.isIsnewuser)
        assertEquals(user.uid.toString(), LoginActivity.getUid())
        assertEquals(user.uid.toString(), app.getSharedPreferences("demo_login_ouid", Context.MODE_PRIVATE).getString("uid", null))
        assertEquals(user.openid, DiscuzAPI.getWechatTokenInfo()!!.openid)
        assertTrue(events.any { it is LoginEvent && it.isWxSuccess && it.isElretoSuccess })
        assertTrue(events.any { it is DJXLoginEvent && it.isDJXSuccess })
        // The first two texts of the 我的 view become the username and the ID line.
        assertEquals(listOf(user.username, "ID：${user.uid}"), AppFlow.texts(my).take(2))
    }

    @Test
    fun theSameWeChatAccountLogsInAgainAsTheSameUser() {
        AppFlow.toMain()
        AppFlow.weChatAnswers(authCode("c-2002"))
        // The same code c-2002 is used twice; clearUserInfo empties the local user so the second
        // wait sees only the second login's result.
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
        val first = DiscuzAPI.getElretoUserInfo()!!
        DiscuzAPI.clearUserInfo()
        AppFlow.weChatAnswers(authCode("c-2002"))
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
        val again = DiscuzAPI.getElretoUserInfo()!!
        assertEquals(first.uid, again.uid)
        // The second login returns the same uid and is no longer new.
        assertFalse(again.isIsnewuser)
    }

    @Test
    fun aRefusedAuthorisationLogsNobodyIn() {
        AppFlow.toMain()
        listen()
        // A denied answer carries no code: the LoginEvent has both flags false, no user is stored
        // and the SDK stays logged out.
        AppFlow.weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        AppFlow.idle(500)
        assertEquals("微信授权未完成", ShadowToast.getTextOfLatestToast())
        assertTrue(events.any { it is LoginEvent && !it.isWxSuccess && !it.isElretoSuccess })
        assertNull(DiscuzAPI.getElretoUserInfo())
        assertFalse(DJXSdk.service().isLogin)
    }

    @Test
    fun theTaskPageThatAskedGetsTheResult() {
        val main = AppFlow.toMain()
        main.findViewById<View>(R.id.elreto_coin_count).performClick()
        val task = AppFlow.follow(main) as TaskCenterActivity
        val page = task.findViewById<WebView>(R.id.task_webview)
        // getJavascriptInterface returns Object, so requestElretoLogin is found and invoked by
        // reflection.
        val bridge = shadowOf(page).getJavascriptInterface("Android")
        // The JSON names taskcenter as the source and task 7; the result is then expected back at
        // TaskCenterActivity.
        AppFlow.page { bridge.javaClass.getMethod("requestElretoLogin", String::class.java).invoke(bridge, """{"js_source":"taskcenter","js_taskid":7}""") }
        assertEquals("com.tencent.mm", tapLogin(ShadowDialog.getLatestDialog())!!.component!!.packageName)
        AppFlow.weChatAnswers(authCode("c-3003"))
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
        // A further 100 ms lets the result intent be started after the user is stored.
        AppFlow.idle(100)
        val result = shadowOf(app).nextStartedActivity
        assertEquals(TaskCenterActivity::class.java.name, result.component!!.className)
        assertEquals("request_wechat_login_result", result.getStringExtra("msgtype"))
        // The new TaskCenterActivity intent carries msgtype request_wechat_login_result and result
        // "1" for the successful login.
        assertEquals("1", result.getStringExtra("result"))
    }

    @Test
    fun theLoginScreensShowTheStateAndLogInAndOut() {
        // Starts the app, accepts the privacy prompt and idles a second before any login screen is
        // built.
        AppFlow.launch()
        AppFlow.answerPrivacy(true)
        AppFlow.idle(1000)
        // The same checks run on both screens; loggedIn reads the SDK that belongs to the current
        // screen.
        for (cls in listOf(DjxLoginActivity::class.java, StoryLoginActivity::class.java)) {
            val screen = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()
            val tips = screen.findViewById<TextView>(R.id.tv_login_tips)
            val loggedIn = { if (cls == DjxLoginActivity::class.java) DJXSdk.service().isLogin else NovSdk.service().isLogin }
            // If that SDK is already logged in, for instance after the first pass, it is logged
            // out first, so each pass starts from 未登录.
            if (loggedIn()) {
                screen.findViewById<View>(R.id.btn_login_logout).performClick()
                AppFlow.idle()
                assertEquals("注销成功", ShadowToast.getTextOfLatestToast())
            }
            assertEquals("未登录", tips.text.toString())
            screen.findViewById<View>(R.id.btn_login_login).performClick()
            tapLogin(ShadowDialog.getLatestDialog())
            AppFlow.weChatAnswers(authCode("c-4004"))
            assertTrue(AppFlow.idleUntil { tips.text.startsWith("已登录") })
            assertTrue(loggedIn())
            // After login the tip reads 已登录： followed by the stored user's uid.
            assertEquals("已登录：${DiscuzAPI.getElretoUserInfo()!!.uid}", tips.text.toString())
            screen.findViewById<View>(R.id.btn_login_logout).performClick()
            AppFlow.idle()
            assertFalse(loggedIn())
            assertEquals("未登录", tips.text.toString())
        }
    }
}
