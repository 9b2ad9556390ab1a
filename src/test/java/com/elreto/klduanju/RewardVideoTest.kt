/*
 * Checks that reward videos started from task-center dialogs report back to the web page as task
 * events, with LoadedWebView shadowing the page. open reaches the task center, logging in through
 * a WeChat answer first when asked, and returns the uid or 0. watch taps a dialog button, follows
 * the started RewardVideoActivity, requires it to be finishing, and returns the page's last task
 * event. fields flattens chosen values of that event so one list comparison covers them.
 */
package com.elreto.klduanju

import android.view.View
import android.webkit.WebView
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.page
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.task.NewRedFragment
import com.elreto.klduanju.task.WatchAdsDialogFragment
import com.elreto.klduanju.utils.DiscuzAPI
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebView::class])
class RewardVideoTest {
    private lateinit var center: TaskCenterActivity
    private val web get() = center.findViewById<WebView>(R.id.task_webview)
    /**
     * A new inner WebAppInterface on each read; it acts on center, so open must have run first.
     */
    private val bridge get() = center.WebAppInterface()

    private fun open(login: Boolean): Int {
        val main = AppFlow.toMain()
        var uid = 0
        if (login) {
            AppFlow.weChatAnswers(SendAuth.Resp().apply { errCode = 0; code = "video-user"; state = "none" })
            assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
            // The uid stays 0 without login.
            uid = DiscuzAPI.getElretoUserInfo().uid
        }
        center = AppFlow.toTaskCenter(main)
        return uid
    }

    /** Taps [button] of the latest dialog, plays the reward video it opens and returns the event the page then gets. */
    private fun watch(button: View): JsonObject? {
        button.performClick()
        idle()
        val video = AppFlow.follow(center) as RewardVideoActivity
        // The video screen must already be finishing before the event is read.
        assertTrue(video.isFinishing)
        return AppFlow.lastTaskEvent(web)
    }

    /**
     * A name with a dot reads one level down; for example, adsTaskInfo.bonus reads bonus inside
     * adsTaskInfo. Every value is read as a string, so numbers are compared as text.
     */
    private fun JsonObject.fields(vararg names: String) = names.map { if (it.contains('.')) this[it.substringBefore('.')].asJsonObject[it.substringAfter('.')].asString else this[it].asString }

    @Test
    fun aWatchedRewardVideoReachesThePageAsAWatchAdsEvent() {
        val uid = open(login = true)
        // The config's next_phase_reward bonus 500 is what the later event carries, not the 100
        // sent with watchAdsReward.
        page { bridge.watchVideoAdTaskConfig("""{"taskid":25,"scriptname":"watch_videoad","uid":$uid,"isseries":1,"next_phase_reward":{"bonus":500},
            "series_all_status":{"1":{"bonus":300},"2":{"bonus":500}}}""") }
        bridge.watchAdsReward("""{"code":1,"tasktype":"watch_videoad","taskinfo":{"taskid":25,"scriptname":"watch_videoad","isseries":0,"bonus":100}}""")
        idle()
        val dialog = center.supportFragmentManager.findFragmentByTag("WatchAdsDialogFragment") as WatchAdsDialogFragment
        val event = watch(dialog.requireView().findViewById(R.id.watch_ads_btn))!!
        // The expected list includes relatedTaskId 0 and adsType rewardvideo for this plain
        // watch-ads task.
        assertEquals(listOf("1", "$uid", "watch_ads_event", "watch_videoad", "25", "0", "500", "rewardvideo"),
            event.fields("code", "uid", "eventType", "taskType", "taskId", "relatedTaskId", "adsTaskInfo.bonus", "adsTaskInfo.adsType"))
    }

    @Test
    fun theUnlockAndMoreDialogsPassTheirTaskToTheEventAndTheNewUserPacketSendsItsBindEvent() {
        val uid = open(login = true)
        bridge.openRewardUnlockDialog("""{"code":2,"tasktype":"fanka","draw_progress":2,"taskinfo":{"taskid":31,"scriptname":"fanka",
            "is_progress_node":1,"isseries":1,"series_all_status":{"1":{"bonus":10},"2":{"bonus":20},"3":{"bonus":30}}}}""")
        var event = watch(ShadowDialog.getLatestDialog().findViewById(R.id.button_claim_reward))!!
        // The unlock names the next node (3) and asks for the default 388 coins.
        assertEquals(listOf("31", "fanka", "3", "1", "1", "388"),
            event.fields("relatedTaskId", "relatedTaskType", "progress", "isProgressNode", "isSeries", "adsTaskInfo.bonus"))

        // A non-series task names its next node directly with next_progress_node 2 and keeps its
        // own bonus 66.
        bridge.openRewardMoreDialog("""{"code":1,"tasktype":"watch_smallvideo","taskinfo":{"taskid":41,"scriptname":"watch_smallvideo",
            "next_progress_node":2,"isseries":0,"bonus":66}}""")
        event = watch(ShadowDialog.getLatestDialog().findViewById(R.id.button_claim_reward))!!
        assertEquals(listOf("41", "watch_smallvideo", "2", "0", "0", "66"),
            event.fields("relatedTaskId", "relatedTaskType", "progress", "isProgressNode", "isSeries", "adsTaskInfo.bonus"))

        // Called with an empty argument; the new-user packet is opened without a task config.
        bridge.newRedReward("")
        idle()
        (center.supportFragmentManager.findFragmentByTag("NewRedFragment") as NewRedFragment).requireView()
            .findViewById<View>(R.id.elreto_new_red_btn).performClick()
        idle()
        // Tapping the packet sends task 9, wechat_bind, as an app_apply event and removes the
        // packet fragment.
        assertEquals(listOf("1", "$uid", "9", "wechat_bind", "app_apply"),
            AppFlow.lastTaskEvent(web)!!.fields("code", "uid", "taskId", "taskType", "eventType"))
        assertNull(center.supportFragmentManager.findFragmentByTag("NewRedFragment"))
    }

    @Test
    fun withoutLoginTheVideoPlaysButNoEventReachesThePage() {
        open(login = false)
        // Logged out, the video still plays, but watch returns null, and the new-user packet sends
        // nothing either.
        bridge.watchAdsReward("""{"code":1,"tasktype":"watch_videoad","taskinfo":{"scriptname":"watch_videoad","isseries":0,"bonus":100}}""")
        idle()
        val dialog = center.supportFragmentManager.findFragmentByTag("WatchAdsDialogFragment") as WatchAdsDialogFragment
        assertNull(watch(dialog.requireView().findViewById(R.id.watch_ads_btn)))
        bridge.newRedReward("")
        idle()
        (center.supportFragmentManager.findFragmentByTag("NewRedFragment") as NewRedFragment).requireView()
            .findViewById<View>(R.id.elreto_new_red_btn).performClick()
        idle()
        assertNull(AppFlow.lastTaskEvent(web))
    }
}
