/*
 * Covers the daily sign-in reached from the task centre's JavaScript bridge. It checks the
 * seven-day dialog and its rewards, and how the streak goes on or restarts from the stored last
 * date. It also checks the reminder alarm and its notification. page fetches the WebView's Android
 * interface on each read, so it always talks to the current center, which open must set first. The
 * streak state lives in SecurePreferences under last_sign_in_date and cached_current_day, which
 * one test writes directly.
 */
package com.elreto.klduanju

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.texts
import com.elreto.klduanju.task.SignInDialogFragment
import com.elreto.klduanju.task.SignInReceiver
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.RewardMoreDialog
import com.elreto.klduanju.views.RewardTipDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private lateinit var center: TaskCenterActivity
    private val page get() = shadowOf(center.findViewById<WebView>(R.id.task_webview)).getJavascriptInterface("Android") as TaskCenterActivity.WebAppInterface

    private fun open() { center = AppFlow.toTaskCenter(AppFlow.toMain()) }

    /** The page's sign-in button: the dialog it opens, or null. */
    private fun signInDialog(): SignInDialogFragment? {
        // Any dialog left from an earlier call is removed first, so a non-null result proves this
        // call opened one.
        center.supportFragmentManager.findFragmentByTag("SignInDialogFragment")?.let { center.supportFragmentManager.beginTransaction().remove(it).commitNow() }
        page.signInReward("")
        idle()
        return center.supportFragmentManager.findFragmentByTag("SignInDialogFragment") as SignInDialogFragment?
    }

    /**
     * The current time of day, n calendar days back; Calendar rolls month and year as needed.
     */
    private fun daysAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n) }.timeInMillis

    @Test
    fun theDialogSignsTodayOnceAndThenOffersOneMoreVideo() {
        open()
        val dialog = signInDialog()!!
        val view = dialog.requireView()
        val grid = view.findViewById<RecyclerView>(R.id.sign_in_recycler_view)
        // On a first sign-in the button names day 1 and the grid holds seven days.
        assertEquals("第1天签到", view.findViewById<Button>(R.id.sign_in_button).text)
        assertEquals(7, grid.adapter!!.itemCount)
        // Signing pays 88 coins in a tip dialog and turns the button into an offer of 888 more for
        // a video. The second click opens RewardMoreDialog instead of signing again.
        view.findViewById<Button>(R.id.sign_in_button).performClick()
        idle()
        val tip = ShadowDialog.getLatestDialog() as RewardTipDialog
        assertTrue(texts(view).containsAll(listOf("签到成功，获得88金币", "已连续签到1天，共7天", "已签到", "看视频再领888金币")))
        assertEquals(listOf("恭喜获得", "+88金币"), texts(tip.window!!.decorView))
        view.findViewById<Button>(R.id.sign_in_button).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is RewardMoreDialog)
        // After one sign-in the stored day is 1.
        assertEquals(1, SecurePreferences.getInt("cached_current_day", 0))
        // Signed today: the page's sign-in button opens nothing more.
        assertNull(signInDialog())
    }

    @Test
    fun theStreakGoesOnFromYesterdayStartsAgainAfterAGapAndAfterAFullWeek() {
        open()
        // Each triple is (days since the last sign-in, stored day, expected coins). Yesterday on
        // day 3 continues the streak and pays 288. Two days back breaks it, and yesterday on day 7
        // ends a full week; both pay 88. freshProcess follows the writes so the app reads them
        // anew.
        for ((lastDay, day, coins) in listOf(Triple(1, 3, 288), Triple(2, 3, 88), Triple(1, 7, 88))) {
            SecurePreferences.putLong("last_sign_in_date", daysAgo(lastDay))
            SecurePreferences.putInt("cached_current_day", day)
            AppFlow.freshProcess()
            val view = signInDialog()!!.requireView()
            view.findViewById<Button>(R.id.sign_in_button).performClick()
            idle()
            val tip = ShadowDialog.getLatestDialog() as RewardTipDialog
            assertEquals(listOf("恭喜获得", "+${coins}金币"), texts(tip.window!!.decorView))
        }
    }

    @Test
    fun theReminderAlarmPostsANotificationThatOpensTheTaskCentreAndCancelRemovesIt() {
        open()
        // setSignInReminder returns true and schedules an alarm for hour 19 local time. Firing it
        // posts notification 203, titled 签到提醒, whose tap opens the task centre. An alarm is still
        // scheduled after it fires.
        assertTrue(page.setSignInReminder(""))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(19, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        alarms.fireAlarm(alarm)
        idle()
        val shown = notifications.getNotification(203)!!
        assertEquals("签到提醒", shown.extras.getString("android.title"))
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(TaskCenterActivity::class.java.name, open.component!!.className)
        assertTrue(alarms.scheduledAlarms.isNotEmpty())
        // Cancelling removes both the shown notification and every scheduled alarm.
        page.cancelSignInReminder("")
        assertNull(notifications.getNotification(203))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun theSignInReceiversNotificationOpensTheSplash() {
        AppFlow.toMain()
        // The receiver, called directly, posts under the same id 203. Its tap opens the splash
        // with msgtype set, not the task centre as in the alarm test above.
        SignInReceiver().onReceive(app, Intent(app, SignInReceiver::class.java))
        val open = shadowOf(notifications.getNotification(203)!!.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, open.component!!.className)
        assertEquals("signin_reminder_notification", open.getStringExtra("msgtype"))
    }
}
