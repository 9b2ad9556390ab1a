/*
 * Tests the watch-time tasks. Minutes on the 推荐 drama feed and on the short-video tab are credited
 * by their pendants, reach the first node, post a notification, and come back as a claim when the
 * task centre's page hands the status over again. The steps must follow a fixed order. First the
 * task is handed over through the centre. Then time passes, and the next status call returns the
 * claim. Finally, a status with a later dateline and node 1 rewarded lets counting resume.
 */
package com.elreto.klduanju

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.page
import com.elreto.klduanju.main.DramaDiscoverFragment
import com.elreto.klduanju.main.DramaDrawFragment
import com.elreto.klduanju.main.VideoDrawFragment
import com.elreto.klduanju.task.FloatingTaskFragment
import com.elreto.klduanju.task.ShortVideoTaskFragment
import com.elreto.klduanju.task.TaskGuideFragment
import com.elreto.klduanju.task.WatchDuanjuManager
import com.elreto.klduanju.utils.DiscuzAPI
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebView::class])
class WatchTimeTaskTest {
    private fun login(): Int {
        AppFlow.weChatAnswers(SendAuth.Resp().apply { errCode = 0; code = "watch-user"; state = "none" })
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
        return DiscuzAPI.getElretoUserInfo().uid
    }

    /** A watch-time task as the server's page hands it over: nodes in minutes, node 1 worth 10 coins; [dateline] the server's time of it. */
    private fun watchTask(uid: Int, script: String, dateline: Long = 0) = """{"taskid":7,"scriptname":"$script","uid":$uid,
        "isseries":1,"status":0,"curr_progress_node":0,"series_progress":0,"next_progress_node":1,"series_lastactiontime":0,
        "lastupdate":0,"elreto_dateline":$dateline,"next_phase_reward":{"bonus":10},
        "series_all_status":{${listOf(1, 5, 30, 60, 90, 120, 180).joinToString(",") { "\"$it\":{\"bonus\":${it * 10},\"rewarded\":0}" }}}}"""

    private fun select(main: MainActivity, tab: Int) {
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(tab)!!.select()
        idle(500)
    }

    /**
     * Returns the first main fragment of type T; reified lets the is check run on the type
     * argument.
     */
    private inline fun <reified T : Fragment> tab(main: MainActivity): Fragment =
        main.supportFragmentManager.fragments.first { it is T }

    /**
     * Text extra of the notification with this id, or null if none was posted.
     */
    private fun notification(id: Int) =
        (RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .let { shadowOf(it).getNotification(id) }?.extras?.getString("android.text")

    @Test
    fun aMinuteOfDramaReachesTheFirstNodeAndTheTaskCentreHandsItsClaimToThePage() {
        val main = AppFlow.toMain()
        val uid = login()
        // The 剧场 tab's guide pendant opens the task centre, whose page hands over the task.
        select(main, 1)
        val guide = tab<DramaDiscoverFragment>(main).childFragmentManager.fragments.filterIsInstance<TaskGuideFragment>().single()
        guide.requireView().findViewById<View>(R.id.task_guide_container).performClick()
        var center = AppFlow.follow(main) as TaskCenterActivity
        // At the first hand-over nothing has been watched, so there is no claim.
        page { assertNull(center.WebAppInterface().watchDuanjuConfig(watchTask(uid, "watch_duanju"))) }
        center.finish()

        // A minute of drama on 推荐 reaches node 1: the claim is posted and counting waits for it.
        select(main, 0)
        val pendant = tab<DramaDrawFragment>(main).childFragmentManager.findFragmentByTag("floating_task_fragment") as FloatingTaskFragment
        val label = pendant.requireView().findViewById<TextView>(R.id.task_float_take_coin)
        // 61 seconds on the feed passes the 60 seconds of node 1.
        idle(61_000)
        assertEquals(1, WatchDuanjuManager.getCurrProgressNode())
        assertEquals("看剧领金币", label.text.toString())
        assertEquals("点击领取看短剧奖励10金币", notification(500))
        idle(10_000)
        // Ten more seconds leave watched time at 60, because counting waits for the claim.
        assertEquals(60, WatchDuanjuManager.getWatchedTime())

        // The pendant opens the task centre; the page's older server status gets the claim back.
        pendant.requireView().findViewById<View>(R.id.progress_container).performClick()
        center = AppFlow.follow(main) as TaskCenterActivity
        var claim: String? = null
        page { claim = center.WebAppInterface().watchDuanjuConfig(watchTask(uid, "watch_duanju", dateline = 1)) }
        val event = JsonParser.parseString(claim).asJsonObject
        assertEquals(listOf("1", "$uid", "watch_duanju_event", "watch_duanju", "1", "1"),
            listOf("code", "uid", "eventType", "taskType", "progress", "isProgressNode").map { event[it].asString })

        // Claimed on the server, the page hands the new status over; counting goes on.
        val t = event["lastActionTime"].asInt
        // The replacements move the status to node 1 claimed: progress 1, next node 5, last action
        // at t, and node 1 rewarded.
        page { center.WebAppInterface().watchDuanjuConfig(watchTask(uid, "watch_duanju", dateline = t + 1L)
            .replace("\"curr_progress_node\":0,\"series_progress\":0,\"next_progress_node\":1,\"series_lastactiontime\":0,\"lastupdate\":0",
                "\"curr_progress_node\":1,\"series_progress\":1,\"next_progress_node\":5,\"series_lastactiontime\":$t,\"lastupdate\":$t")
            .replace("\"1\":{\"bonus\":10,\"rewarded\":0}", "\"1\":{\"bonus\":10,\"rewarded\":1}")) }
        center.finish()
        idle(70_000) // the pendant re-checks its node once a minute
        // Watched time goes past 60 once counting resumes.
        assertTrue(WatchDuanjuManager.getWatchedTime() > 60)
    }

    @Test
    fun shortVideosReachTheirNodeAndATaskOfAnotherUserIsIgnored() {
        val main = AppFlow.toMain()
        val uid = login()
        select(main, 2)
        val pendant = tab<VideoDrawFragment>(main).childFragmentManager.findFragmentByTag("short_video_task_fragment") as ShortVideoTaskFragment
        pendant.requireView().findViewById<View>(R.id.progress_container).performClick()
        var center = AppFlow.follow(main) as TaskCenterActivity
        // The short-video task is handed over in the same way, but through its own bridge method.
        page { center.WebAppInterface().shortVideoTaskConfig(watchTask(uid, "watch_shortvideo")) }
        center.finish()
        idle(61_000)
        assertEquals("看剧领金币", pendant.requireView().findViewById<TextView>(R.id.task_float_take_coin).text.toString())
        // Short videos reach node 1 after the same minute and post notification id 600.
        assertEquals("点击领取看短视频奖励10金币", notification(600))

        pendant.requireView().findViewById<View>(R.id.progress_container).performClick()
        center = AppFlow.follow(main) as TaskCenterActivity
        var claims = listOf<String?>()
        // Both statuses go through one page call: the first, with uid + 1, yields null; the
        // second, with the logged-in uid, yields the short-video claim.
        page { claims = listOf(uid + 1, uid).map { center.WebAppInterface().shortVideoTaskConfig(watchTask(it, "watch_shortvideo", dateline = 1)) } }
        assertNull(claims[0])
        assertEquals("short_video_event", JsonParser.parseString(claims[1]).asJsonObject["eventType"].asString)
    }
}
