/*
 * Follows the first launch from the splash, where the privacy answer decides three things. It sets
 * whether the SDKs start, whether consent is stored, and whether the app goes on to the ad and
 * main screen or to the home screen. launch records every later bus event in events so that
 * start-up results can be counted. The last test launches again after a full start to check that
 * stored consent skips the dialog.
 */
package com.elreto.klduanju

import android.content.Intent
import com.elreto.klduanju.ad.CSJSplashActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.bus.event.DPStartEvent
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.PrivacyDialog
import com.bytedance.sdk.nov.api.NovSdk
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
class StartTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with an empty list.
     */
    private val events = mutableListOf<BusEvent>()

    /** A fresh start, its bus events recorded. */
    private fun launch() = AppFlow.launch().also { Bus.getInstance().addListener { e: BusEvent -> events += e; Unit } }

    @Test
    fun agreeingStartsTheSdksAndGoesThroughTheAdToTheHomeScreen() {
        val splash = launch()
        assertTrue(ShadowDialog.getLatestDialog() is PrivacyDialog)
        AppFlow.answerPrivacy(true)
        AppFlow.idle(1000)
        assertTrue(SecurePreferences.getBoolean(SplashActivity.USER_PRIVACY_KEY, false))
        // Agreeing gives two successful DJX start events and one DP start event, a NovSdk service
        // and a set CSJ start flag.
        assertEquals(listOf(true, true), events.filterIsInstance<DJXStartEvent>().map { it.isSuccess })
        assertEquals(listOf(true), events.filterIsInstance<DPStartEvent>().map { it.isSuccess })
        assertNotNull(NovSdk.service())
        assertTrue(CsjSDKConst.isStartSuccess)

        // The splash finishes on the way to the ad screen, which shows only 广告. Main follows with
        // all five tab titles.
        val ad = AppFlow.follow(splash) as CSJSplashActivity
        assertTrue(splash.isFinishing)
        assertEquals(listOf("广告"), AppFlow.texts(ad.window.decorView))
        val main = AppFlow.follow(ad) as MainActivity
        assertTrue(AppFlow.texts(main.window.decorView).containsAll(listOf("推荐", "剧场", "小视频", "追剧", "我的")))
    }

    @Test
    fun disagreeingLeavesWithoutStartingAnySdk() {
        val splash = launch()
        AppFlow.answerPrivacy(false)
        AppFlow.idle(1000)
        // Declining starts the home screen and finishes the splash without storing consent or
        // starting any SDK. The final null shows that nothing else was launched.
        val home = shadowOf(splash).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(splash.isFinishing)
        assertFalse(SecurePreferences.getBoolean(SplashActivity.USER_PRIVACY_KEY, false))
        assertTrue(events.none { it is DJXStartEvent || it is DPStartEvent })
        assertFalse(CsjSDKConst.isStartSuccess)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun aSecondStartGoesOnWithoutTheDialog() {
        AppFlow.toMain()
        // The dialog count before the second launch must be unchanged after it: no privacy dialog
        // appears, and the splash goes straight to the ad.
        val dialogs = ShadowDialog.getShownDialogs().size
        val splash = AppFlow.launch()
        AppFlow.idle(1000)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(AppFlow.follow(splash) is CSJSplashActivity)
    }
}
