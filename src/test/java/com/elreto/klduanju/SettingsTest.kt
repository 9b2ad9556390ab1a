/*
 * Drives the settings screen end to end under Robolectric. It reaches that screen through the
 * start flow, the fifth main tab and the 我的 page's settings entry. Each test taps rows and buttons
 * and answers the dialog they raise through answer or password. It then checks toasts, the saved
 * account, SDK login state, started intents and the right-hand text of ItemButton rows.
 * openSettings must run before view or row, since both read the lateinit main. With stored true,
 * openSettings saves a user before the activity starts, so the screen opens logged in.
 */
package com.elreto.klduanju

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.core.business.view.DJXSwitchButton
import com.bytedance.sdk.djx.net.token.TokenHelper
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DJXLogoutEvent
import com.elreto.klduanju.bus.event.LogoutEvent
import com.elreto.klduanju.main.MyInfoFragment
import com.elreto.klduanju.settings.YouthModeManager
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.ItemButton
import com.elreto.klduanju.views.PasswordDialog
import com.elreto.klduanju.views.WebViewActivity
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each read asks Robolectric for the current application instead of keeping one
     * from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    /**
     * Reads from main, so openSettings must have run first. An id absent from the current layout
     * fails here, because the platform result is checked against the non-null View type.
     */
    private fun view(id: Int): View = main.findViewById(id)
    /**
     * The text an ItemButton row shows on its right, such as the bound user name, the cache size
     * or a permission state.
     */
    private fun row(id: Int) = (view(id) as ItemButton).tvRightText.text.toString()

    /** From the start (a former session's user admin stored, if [stored]) through 我的 to 设置. */
    private fun openSettings(stored: Boolean = true) {
        // SecurePreferences is initialised before the save because no activity has run yet in this
        // fresh process. The saved user makes the app start as if a former session had logged in.
        if (stored) {
            AppFlow.freshProcess()
            SecurePreferences.init(app)
            DiscuzAPI.saveElretoUserInfo("""{"uid":1,"username":"admin","avatar_url":"https://www.forum-host.example/uc_server/avatar.php?uid=1","excredit_coin_count":5000,"excredit_cash_count":1234,"invite_code":"ADM001"}""")
        }
        main = AppFlow.toMain()
        // Index 4 is the fifth tab, the 我的 page that holds the settings entry. The 500 ms idle
        // lets its fragment lay out before its views are clicked.
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(4)!!.select()
        AppFlow.idle(500)
        // The SDK login is awaited only when a user was stored, since the logout test first
        // asserts it is true.
        if (stored) AppFlow.idleUntil { DJXSdk.service().isLogin }
        view(R.id.myinfo_system_settings).performClick()
        AppFlow.idle(500)
    }

    /** Taps the button with text [label] in the latest dialog. */
    private fun answer(label: String) {
        // Among all TextViews under the dialog's decor view, the last with the exact label is
        // clicked. last throws when none matches, so a changed label fails the test here.
        val dialog = ShadowDialog.getLatestDialog()
        AppFlow.views(dialog.window!!.decorView, TextView::class.java).last { it.text.toString() == label }.performClick()
        // Idling after the click lets the dialog's handlers, toasts and row refreshes run before
        // the caller asserts.
        AppFlow.idle()
    }

    @Test
    fun deleteAccountAndLogoutEndTheSessionAndALoginShowsTheNewAccount() {
        openSettings()
        val events = mutableListOf<BusEvent>()
        // Listening starts after openSettings, so the logout checks see only events caused by this
        // test's taps.
        Bus.getInstance().addListener { e: BusEvent -> events.add(e); Unit }
        assertEquals("admin", row(R.id.bind_weixin))
        view(R.id.system_logout_button).performClick()
        // Declining with 再想想 must keep the session: both the saved user and the SDK login remain.
        answer("再想想")
        assertEquals("已保持登录", ShadowToast.getTextOfLatestToast())
        assertTrue(DiscuzAPI.getElretoUserInfo() != null && DJXSdk.service().isLogin)

        // Cancelling the account ends both sessions. The saved user goes and SDK login turns
        // false. The bind row falls back to 未绑定 and logout is disabled. The bus carries a
        // LogoutEvent with both successes and a DJXLogoutEvent.
        view(R.id.settings_cancel_account).performClick()
        answer("确认注销")
        assertNull(DiscuzAPI.getElretoUserInfo())
        assertFalse(DJXSdk.service().isLogin)
        assertEquals("未绑定", row(R.id.bind_weixin))
        assertFalse(view(R.id.system_logout_button).isEnabled)
        assertTrue(events.any { it is LogoutEvent && it.isWxSuccess && it.isElretoSuccess })
        assertTrue(events.any { it is DJXLogoutEvent && it.isDJXSuccess })
        // The 我的 fragment, still present behind settings, must also show the logged-out name.
        val my = main.supportFragmentManager.fragments.first { it is MyInfoFragment }.requireView()
        assertEquals("点击登录", my.findViewById<TextView>(R.id.tvName).text.toString())

        // A simulated WeChat auth reply with ERR_OK starts a new login. The test polls until a
        // saved user reappears.
        AppFlow.weChatAnswers(SendAuth.Resp().apply { code = "c-5005"; errCode = BaseResp.ErrCode.ERR_OK })
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
        AppFlow.idle()
        // Compared with the newly saved username rather than a literal, so the check holds for
        // whatever account that login stored.
        assertEquals(DiscuzAPI.getElretoUserInfo()!!.username, row(R.id.bind_weixin))
        assertTrue(view(R.id.system_logout_button).isEnabled)
        view(R.id.system_logout_button).performClick()
        // Confirming 退出登录 clears the saved user and the WeChat token alike.
        answer("退出登录")
        assertNull(DiscuzAPI.getElretoUserInfo())
        assertNull(DiscuzAPI.getWechatTokenInfo())
        assertEquals("未绑定", row(R.id.bind_weixin))
    }

    @Test
    fun clearCacheShowsTheSizeAndEmptiesTheCache() {
        // Three MiB of zeros in cacheDir make the size row reach the MB range before it is read.
        // No stored user is needed.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(3 * 1024 * 1024)) }
        openSettings(stored = false)
        val before = row(R.id.system_settings_clear_cache)
        // The actual text is the failure message, so a wrong unit shows what the row said.
        assertTrue(before, before.endsWith("MB"))
        view(R.id.system_settings_clear_cache).performClick()
        // Cancelling only toasts; the file survives until the 清除 confirmation, after which the row
        // reads 0B.
        answer("取消")
        assertEquals("已取消清除缓存", ShadowToast.getTextOfLatestToast())
        assertTrue(junk.exists())
        view(R.id.system_settings_clear_cache).performClick()
        answer("清除")
        assertFalse(junk.exists())
        assertEquals("0B", row(R.id.system_settings_clear_cache))
    }

    @Test
    fun theVersionRowTellsOfTheServersNewerVersion() {
        openSettings(stored = false)
        // The row is filled in asynchronously, so the test polls until it reads 有新版本 and asserts
        // that the wait succeeded.
        assertTrue(AppFlow.idleUntil { row(R.id.check_new_app) == "有新版本" })
    }

    @Test
    fun permissionRowsAndTheRecommendationSwitch() {
        openSettings(stored = false)
        view(R.id.system_settings_privacy).performClick()
        AppFlow.idle()
        // The storage row first shows an explanation covering both storage and calendar. Its
        // positive button opens the app's details page in system settings.
        view(R.id.settings_privacy_permission_storage_go).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(ask).message.toString().contains("存储、日历"))
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // Granting storage on the shadow app and calling onResume on the last fragment makes the
        // page re-read permissions. Storage then reads 已开启, while calendar, never granted, stays
        // 去开启.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.supportFragmentManager.fragments.last().onResume()
        assertEquals("已开启", row(R.id.settings_privacy_permission_storage_go))
        assertEquals("去开启", row(R.id.settings_privacy_permission_calendar_go))

        // The switch starts checked. Turning it off asks for confirmation: 保持开启 leaves both the
        // switch and TokenHelper's recommendSwitch on, and 确认关闭 turns both off. Turning it back on
        // needs no dialog, so no answer follows the third click.
        val switch = main.findViewById<DJXSwitchButton>(R.id.djx_switch_personalized_content_recommendation)
        assertTrue(switch.isChecked)
        switch.performClick()
        answer("保持开启")
        assertTrue(switch.isChecked && TokenHelper.getInstance().recommendSwitch)
        switch.performClick()
        answer("确认关闭")
        assertFalse(switch.isChecked || TokenHelper.getInstance().recommendSwitch)
        switch.performClick()
        assertTrue(TokenHelper.getInstance().recommendSwitch)
    }

    /**
     * Fills the latest PasswordDialog and confirms. entries[0] always goes to the first field, and
     * entries[1] only when given, since lifting youth mode takes one entry. With expectTip, the
     * try must be refused: the toast equals it and the dialog stays open for the next try. With
     * null, nothing is checked here.
     */
    private fun password(vararg entries: String, expectTip: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as PasswordDialog
        dialog.findViewById<EditText>(R.id.et_password1).setText(entries[0])
        if (entries.size > 1) dialog.findViewById<EditText>(R.id.et_password2).setText(entries[1])
        dialog.findViewById<Button>(R.id.btn_confirm).performClick()
        AppFlow.idle()
        if (expectTip != null) {
            assertEquals(expectTip, ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
        }
    }

    /**
     * Opens the youth mode page from fresh settings and checks that 开启 shows no password dialog
     * until the agreement box is ticked. It then feeds each (entries, expected tip) pair to
     * password in order. The same path turns the mode on or off depending on its current state.
     * The activity started last, the restart, is returned.
     */
    private fun toggleYouthMode(vararg tries: Pair<Array<String>, String?>): Intent {
        openSettings(stored = false)
        view(R.id.system_settings_teenager).performClick()
        AppFlow.idle()
        view(R.id.settings_teenager_open).performClick()
        assertNull(ShadowDialog.getLatestDialog() as? PasswordDialog)
        main.findViewById<CheckBox>(R.id.settings_teenager_agree).isChecked = true
        view(R.id.settings_teenager_open).performClick()
        for ((entries, tip) in tries) password(*entries, expectTip = tip)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun youthModeIsSetWithAFourDigitPasswordAndLiftedWithIt() {
        // Three tries: 12 is too short, 1234 and 1243 differ, then a matching 1234 is accepted.
        // Acceptance enables the mode and restarts at the splash with FLAG_ACTIVITY_CLEAR_TASK,
        // finishing main.
        val restart = toggleYouthMode(arrayOf("12", "12") to "密码必须为4位数字", arrayOf("1234", "1243") to "两次输入不一致", arrayOf("1234", "1234") to null)
        assertTrue(YouthModeManager.isModeEnabled())
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)

        // The second pass finds the mode on, so each try is one entry. 0000 is refused, and the
        // 1234 set above lifts the mode, clears the stored password and restarts at the splash
        // again.
        val again = toggleYouthMode(arrayOf("0000") to "密码错误", arrayOf("1234") to null)
        assertFalse(YouthModeManager.isModeEnabled())
        assertEquals("", YouthModeManager.getPassword())
        assertEquals(SplashActivity::class.java.name, again.component!!.className)
    }

    @Test
    fun aboutUsShowsTheVersionAndOpensItsPages() {
        openSettings(stored = false)
        view(R.id.system_settings_about_us).performClick()
        AppFlow.idle()
        // The version label is 当前版本： followed by the installed package's versionName.
        assertEquals("当前版本：" + app.packageManager.getPackageInfo(app.packageName, 0).versionName, (view(R.id.about_us_app_version) as TextView).text.toString())
        // Each of the five rows starts WebViewActivity, with the page in the extras target_url and
        // target_title. The first URL is pinned exactly and differs from the second. The titles
        // come back in row order.
        val pages = listOf(R.id.about_us_privacy_detail, R.id.about_us_users_agreement, R.id.about_us_collect_personal_info, R.id.about_us_third_party_share, R.id.about_us_filling_info)
            .map { view(it).performClick(); shadowOf(app).nextStartedActivity }
        assertTrue(pages.all { it.component!!.className == WebViewActivity::class.java.name })
        assertEquals("https://www.app-portal.example/portal.php?mod=view&aid=91", pages[0].getStringExtra("target_url"))
        assertEquals(listOf("隐私政策", "用户协议", "个人信息收集清单", "第三方信息共享清单", "ICP备案信息"), pages.map { it.getStringExtra("target_title") })
        assertNotEquals(pages[0].getStringExtra("target_url"), pages[1].getStringExtra("target_url"))
    }
}
