/*
 * Robolectric tests for MainActivity's bottom tabs, its back-press exit dialog and the youth-mode
 * dialogs. tap() selects a bottom tab and idles, so the pager and window flags can settle.
 * tipsShown counts every dialog shown so far that carries the youth-mode tip title; the tests
 * compare that count before and after rounds of tab switches. The youth-mode state is driven
 * through YouthModeManager, and a second AppFlow.toMain starts the screen again under the new
 * mode.
 */
package com.elreto.klduanju

import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.elreto.klduanju.settings.TeenagerFragment
import com.elreto.klduanju.settings.YouthModeManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun tap(main: MainActivity, tab: Int) {
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(tab)!!.view.performClick()
        AppFlow.idle(300)
    }

    /**
     * ShadowDialog keeps every dialog shown during the test, so this count never drops and can be
     * compared before and after a round of taps.
     */
    private fun tipsShown(main: MainActivity) = ShadowDialog.getShownDialogs()
        .count { AppFlow.texts(it.window!!.decorView).contains(main.getString(R.string.custom_dialog_youth_mode_title)) }

    @Test
    fun theFiveTabsSwitchWithFullScreenOnTheFeeds() {
        val main = AppFlow.toMain()
        val pager = main.findViewById<ViewPager>(R.id.main_pager)
        val tabs = main.findViewById<TabLayout>(R.id.main_tabs)
        // Visits tabs 1 to 4, then 0. Only 推荐 (0) and 小视频 (2) lay out full screen, and the title
        // is used as each assertion's message.
        for ((i, title) in listOf(1 to "剧场", 2 to "小视频", 3 to "追剧", 4 to "我的", 0 to "推荐")) {
            tap(main, i)
            assertEquals(i, pager.currentItem)
            assertEquals(title, tabs.getTabAt(i)!!.text)
            val fullScreen = main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0
            assertEquals(title, i == 0 || i == 2, fullScreen)
        }
    }

    @Test
    fun backWithNothingStackedShowsTheExitDialogWithItsAd() {
        val main = AppFlow.toMain()
        main.onBackPressed()
        val exit = AppFlow.dialog(main.getString(R.string.custom_dialog_exit_title))!!
        AppFlow.idle(500)
        // After 500 ms the exit dialog's ad has loaded, and the dialog shows "广告".
        assertTrue(AppFlow.texts(exit.window!!.decorView).contains("广告"))
        // The cancel button sends the user to the home screen rather than finishing the activity.
        exit.findViewById<View>(R.id.dialogCustomCancel).performClick()
        assertTrue(shadowOf(main).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(main.isFinishing)
    }

    @Test
    fun youthModeOffShowsTheTipAtMostOnceADay() {
        val main = AppFlow.toMain()
        tap(main, 1); tap(main, 0)
        // No tip appears on this first round.
        assertEquals(0, tipsShown(main))
        // The last tip is set to 25 hours ago (25 × 3600 × 1000 = 90,000,000 ms), more than a day,
        // so the next return to tab 0 shows the tip once.
        YouthModeManager.setLastTipTime(System.currentTimeMillis() - 25 * 3600 * 1000L)
        tap(main, 1); tap(main, 0)
        assertEquals(1, tipsShown(main))
        AppFlow.dialog(main.getString(R.string.custom_dialog_youth_mode_title))!!
            .findViewById<View>(R.id.dialogCustomEnsure).performClick()
        // After the tip is confirmed, another round adds no tip, and the count stays at 1.
        tap(main, 1); tap(main, 0)
        assertEquals(1, tipsShown(main))
    }

    @Test
    fun youthModeOnShowsTheEnterDialogInsteadOfTheUpdateCheck() {
        AppFlow.toMain()
        // Youth mode is enabled after one start, then the screen is started again so the mode
        // takes effect.
        YouthModeManager.setModeEnabled(true)
        val before = ShadowDialog.getShownDialogs().size
        val main = AppFlow.toMain()
        val enter = AppFlow.dialog(main.getString(R.string.custom_dialog_youth_mode_enter_title))!!
        AppFlow.idle(1000)
        // Of the dialogs shown since the second start, only the enter dialog appears within 1000
        // ms; no update-check dialog comes with it.
        assertEquals(listOf(enter), ShadowDialog.getShownDialogs().drop(before))
        enter.findViewById<View>(R.id.dialogCustomEnsure).performClick()
        AppFlow.idle()
        // Confirming the enter dialog puts TeenagerFragment in the top container.
        assertNotNull(main.supportFragmentManager.findFragmentById(R.id.djx_top_fl_container) as? TeenagerFragment)
    }
}
