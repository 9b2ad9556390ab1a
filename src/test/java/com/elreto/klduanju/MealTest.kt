/*
 * Tests the meal-time subsidy screen opened from the task center's web page, with the clock placed
 * near noon by switching the default time zone. openMeals goes through the main screen to the task
 * center and calls openMealTimeFragment on the page's JavaScript interface with a four-meal series
 * config. It returns the single MealTaskFragment that call adds. Claims leave as task events to
 * the page and results come back through onClaimTaskEventResult; missed meals are made up through
 * a reward video. The reminder switch is checked through Robolectric's AlarmManager and
 * NotificationManager shadows.
 */
package com.elreto.klduanju

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.texts
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.task.MealTaskFragment
import com.elreto.klduanju.views.RewardMoreDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MealTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var center: TaskCenterActivity
    private lateinit var web: WebView
    /**
     * Looked up on each read, since web is only set in openMeals.
     */
    private val page get() = shadowOf(web).getJavascriptInterface("Android") as TaskCenterActivity.WebAppInterface
    /**
     * Captured at construction, before atNoon replaces it; restore puts it back so later tests
     * keep their clock.
     */
    private val zone = TimeZone.getDefault()

    /** The device's clock reads 12:xx (a time zone chosen for it): lunch now, breakfast missed, afternoon tea next at 13:00. */
    @Before fun atNoon() {
        // The offset that moves the current UTC hour to 12; for example, at 03:xx UTC it is +9 and
        // at 20:xx UTC it is -8.
        var offset = 12 - Instant.now().atOffset(ZoneOffset.UTC).hour
        if (offset < -12) offset += 24
        if (offset > 14) offset -= 24
        // %+03d prints a sign and two digits, so -8 becomes GMT-08:00 and 9 becomes GMT+09:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
    }

    @After fun restore() = TimeZone.setDefault(zone)

    /** The meal task as the page hands it to the app. */
    private val mealTask = """{"taskid":21,"scriptname":"mealtime","uid":5,"isseries":1,"series_lastactiontime":0,"lastupdate":0,"elreto_dateline":0,
        "series_all_status":{"1":{"name":"早餐","starttime":"06:00","endtime":"09:00","bonus":100,"rewarded":0},
        "2":{"name":"午餐","starttime":"11:00","endtime":"13:00","bonus":200,"rewarded":0},
        "3":{"name":"下午茶","starttime":"13:00","endtime":"15:00","bonus":150,"rewarded":0},
        "4":{"name":"夜宵","starttime":"21:00","endtime":"23:00","bonus":400,"rewarded":0}}}"""

    private fun openMeals(task: String = mealTask): MealTaskFragment {
        center = AppFlow.toTaskCenter(AppFlow.toMain())
        web = center.findViewById(R.id.task_webview)
        // Calls the bridge directly, as the page's JavaScript would, then idles so the fragment
        // transaction has run.
        page.openMealTimeFragment(task)
        idle()
        // single fails if the call added no fragment or more than one.
        return center.supportFragmentManager.fragments.filterIsInstance<MealTaskFragment>().single()
    }

    @Test
    fun theServersMealsShowAndTheCurrentOneIsClaimedThroughThePageAndAMissedOneByVideo() {
        val meals = openMeals().requireView()
        idle(1000)
        // The countdown names 下午茶, which starts at 13:00; breakfast shows 已错过, lunch 可领取, and the
        // night snack its 400 coins.
        assertTrue(texts(meals).containsAll(listOf("距离下午茶开始", "早餐", "已错过", "午餐", "可领取", "下午茶", "13:00-15:00", "夜宵", "400金币")))
        // At 12:xx less than an hour remains until 13:00, so the countdown reads 00:mm:ss.
        assertTrue(meals.findViewById<TextView>(R.id.meal_time_countdown_timer).text.matches(Regex("00:[0-5]\\d:\\d\\d")))
        val claim = meals.findViewById<Button>(R.id.meal_time_claim_button)
        assertEquals("领取饭补", claim.text)
        claim.performClick()
        // The claim reaches the page as an app_draw event for progress 2, the lunch slot.
        val event = AppFlow.lastTaskEvent(web)!!
        assertEquals("app_draw", event["eventType"].asString)
        assertEquals(2, event["progress"].asInt)
        assertEquals(1, event["code"].asInt)

        // Simulates the page's answer for draw_progress 2, which marks lunch as taken with its 200
        // coins and opens RewardMoreDialog.
        AppFlow.page { page.onClaimTaskEventResult("""{"code":1,"uid":5,"taskid":21,"tasktype":"mealtime","draw_progress":2,"msg":"ok"}""") }
        assertTrue(texts(meals).contains("已领200金币"))
        assertTrue(ShadowDialog.getLatestDialog() is RewardMoreDialog)
        // With lunch taken, the button makes up a missed meal: it opens the reward video for
        // progress 1, breakfast.
        assertEquals("补领饭补", claim.text)
        claim.performClick()
        val video = shadowOf(center).nextStartedActivity
        assertEquals(RewardVideoActivity::class.java.name, video.component!!.className)
        assertEquals("mealtime", video.getStringExtra("reward_video_related_task_type"))
        assertEquals(1, video.getIntExtra("related_task_progress", 0))
    }

    @Test
    fun aConfigMissingAMealLeavesTheDefaultMeals() {
        // Renaming key 4 to 5 leaves meal 4 undefined, and the built-in meals stay on screen.
        val meals = openMeals(mealTask.replace("\"4\":", "\"5\":")).requireView()
        assertTrue(texts(meals).containsAll(listOf("早饭", "88金币", "午饭", "晚饭", "夜宵")))
    }

    @Test
    fun theCountdownEndNotifiesAndTheReminderSwitchSetsAndCancelsTheAlarm() {
        val meals = openMeals().requireView()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nm = shadowOf(manager)
        // An hour of idle time passes 13:00; the countdown ends and notification 400 offers
        // afternoon tea's 150 coins.
        idle(3_600_000)
        assertEquals("点击领取饭点补贴150金币", nm.getNotification(400)!!.extras.getCharSequence("android.text").toString())
        // Cleared so the notification checked after the alarm fires is a new one.
        manager.cancelAll()

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        meals.findViewById<SwitchCompat>(R.id.meal_time_reminder_switch).performClick()
        idle()
        // Turning the switch on shows a dialog mentioning 11点 and schedules an alarm at hour 11,
        // matching lunch's start time in the config.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { "11点" in it })
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(11, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        // Firing the alarm by hand posts notification 400.
        alarms.fireAlarm(alarm)
        idle()
        assertTrue(nm.getNotification(400) != null)
        // Turning the switch off removes that notification and leaves no scheduled alarm.
        meals.findViewById<SwitchCompat>(R.id.meal_time_reminder_switch).performClick()
        idle()
        assertNull(nm.getNotification(400))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
