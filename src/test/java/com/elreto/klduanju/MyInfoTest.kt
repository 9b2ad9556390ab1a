/*
 * Checks the 我的 tab's MyInfoFragment, both with a user left by a former session and logged out.
 * open can start a fresh process, initialise SecurePreferences and save a stored user before
 * reaching the main screen. It then selects tab 4 and keeps the fragment in my, whose widgets view
 * and text read. The tests compare the stored profile with credits from the server, follow each
 * shortcut to the tab, activity, fragment or dialog it opens, and check the login offer when no
 * user is stored.
 */
package com.elreto.klduanju

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.bytedance.sdk.djx.core.DJXServiceImpl
import com.elreto.klduanju.main.MyInfoFragment
import com.elreto.klduanju.settings.AboutUsFragment
import com.elreto.klduanju.settings.SystemSettingsFragment
import com.elreto.klduanju.story.StoryHomeActivity
import com.elreto.klduanju.task.TreasureTaskFragment
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.DjxLoginDialog
import com.elreto.klduanju.views.ShareAppDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyInfoTest {
    private lateinit var main: MainActivity
    private lateinit var my: MyInfoFragment
    /**
     * Uses requireView, so it throws if the fragment has no view.
     */
    private fun view(id: Int): View = my.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** The app from its start on the 我的 tab; [stored] is the user a former session left (admin, uid 1, on the server with 5000 coins and 1234 cents). */
    private fun open(stored: Boolean) {
        if (stored) {
            // The stored coin and cash counts (7 and 8) differ from the server's, so the tests can
            // tell which source is shown; SecurePreferences is initialised before the save.
            AppFlow.freshProcess()
            SecurePreferences.init(RuntimeEnvironment.getApplication())
            DiscuzAPI.saveElretoUserInfo("""{"uid":1,"username":"admin","avatar_url":"https://www.forum-host.example/uc_server/avatar.php?uid=1","excredit_coin_count":7,"excredit_cash_count":8,"invite_code":"ADM001"}""")
        }
        main = AppFlow.toMain()
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(4)!!.select()
        AppFlow.idle(500)
        my = main.supportFragmentManager.fragments.first { it is MyInfoFragment } as MyInfoFragment
    }

    /**
     * The fragment in djx_top_fl_container, where the settings and service shortcuts place their
     * pages.
     */
    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.djx_top_fl_container)

    @Test
    fun profileFromTheStoredUserAndCreditsFromTheServer() {
        open(stored = true)
        // Credits arrive from the server after start, so the test waits for 5000 rather than the
        // stored 7.
        assertTrue(AppFlow.idleUntil { text(R.id.elreto_coin_count) == "5000" })
        assertEquals("admin", text(R.id.tvName))
        assertEquals("ID：1", text(R.id.tvId))
        // 1234 cents on the server shows as 12.34 元.
        assertEquals("12.34 元", text(R.id.elreto_cash_count))
        assertEquals(View.VISIBLE, view(R.id.userQRCode).visibility)
        // The refreshed coins are also written back to the stored user.
        assertEquals(5000, DiscuzAPI.getElretoUserInfo()!!.excreditCoinCount)
        // the watch history row: what the 推荐 feed played
        val played = DJXServiceImpl.get().history().first().title
        assertTrue(AppFlow.texts(view(R.id.djx_my_info_recent_watch_recycler_view)).contains(played))
    }

    @Test
    fun theShortcutsOpenTheirScreens() {
        open(stored = true)
        AppFlow.idleUntil { text(R.id.tvName) == "admin" }
        val tabs = main.findViewById<TabLayout>(R.id.main_tabs)
        val following = { main.findViewById<TabLayout>(R.id.following_drama_tabLayout).selectedTabPosition }
        view(R.id.open_more_watch_record).performClick()
        AppFlow.idle(500)
        // The watch-record and favourites shortcuts both switch to tab 3, selecting the following
        // tabs at positions 2 and 1.
        assertEquals(3, tabs.selectedTabPosition)
        assertEquals(2, following())
        // Returns to 我的 so the next shortcut is on screen.
        tabs.getTabAt(4)!!.select()
        view(R.id.myinfo_favor_list).performClick()
        AppFlow.idle(500)
        assertEquals(3, tabs.selectedTabPosition)
        assertEquals(1, following())

        for (id in listOf(R.id.elreto_coin_count, R.id.elreto_cash_count, R.id.elreto_wallet)) {
            view(id).performClick()
            // Coins, cash and wallet each start TaskCenterActivity.
            assertEquals(TaskCenterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        view(R.id.myinfo_open_short_story).performClick()
        assertEquals(StoryHomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        view(R.id.myinfo_system_settings).performClick()
        AppFlow.idle()
        assertTrue(top() is SystemSettingsFragment)
        // Back closes the settings page before the service page is opened.
        main.onBackPressed()
        AppFlow.idle()
        view(R.id.myinfo_service).performClick()
        AppFlow.idle()
        assertTrue(top() is AboutUsFragment)
        assertTrue(my.childFragmentManager.findFragmentById(R.id.myinfo_treasure_progress_container) is TreasureTaskFragment)
        view(R.id.userQRCode).performClick()
        AppFlow.idle()
        assertTrue(ShadowDialog.getLatestDialog() is ShareAppDialog)
    }

    @Test
    fun loggedOutItOffersTheLogin() {
        open(stored = false)
        assertEquals("点击登录", text(R.id.tvName))
        // With no user, the name offers login and the QR code is hidden.
        assertEquals(View.INVISIBLE, view(R.id.userQRCode).visibility)
        view(R.id.tvName).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is DjxLoginDialog && dialog.isShowing)
    }
}
