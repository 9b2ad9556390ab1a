/*
 * Exercises TaskCenterActivity: its WebView page load, the JavaScript bridge it registers under
 * the name "Android", intents delivered through onNewIntent, and bus events it forwards to the
 * page. Each test calls open() first; page and web must not be read before that, since web is
 * lateinit and page is derived from it. Bridge methods are called directly on the interface object
 * that Robolectric's WebView shadow recorded. Results are checked through the latest dialog, the
 * next started activity, or the last task event AppFlow reads back from the WebView.
 */
package com.elreto.klduanju

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.texts
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.LogoutEvent
import com.elreto.klduanju.bus.event.OpenTreasureEvent
import com.elreto.klduanju.bus.event.WatchAdsEvent
import com.elreto.klduanju.task.NewRedFragment
import com.elreto.klduanju.views.OpenTreasureDialog
import com.elreto.klduanju.task.WatchAdsDialogFragment
import com.elreto.klduanju.task.WatchDuanjuManager
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.views.DjxLoginDialog
import com.elreto.klduanju.views.ShareAppDialog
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebView::class])
class TaskCenterTest {
    /**
     * Re-read on every access instead of being stored.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var center: TaskCenterActivity
    private lateinit var web: WebView
    /**
     * Looked up again on each access; getJavascriptInterface returns the object the activity added
     * under "Android", and the cast fails if it is not a WebAppInterface.
     */
    private val page get() = shadowOf(web).getJavascriptInterface("Android") as TaskCenterActivity.WebAppInterface

    /** From the start: 我的 tab, tap the coin count. */
    private fun open() {
        main = AppFlow.toMain()
        center = AppFlow.toTaskCenter(main)
        web = center.findViewById(R.id.task_webview)
    }

    private fun login(): Int {
        AppFlow.weChatAnswers(SendAuth.Resp().apply { errCode = 0; code = "task-user"; state = "none" })
        // The idleUntil result is asserted, so a login that never yields user info fails here
        // rather than as a null dereference on the next line.
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
        return DiscuzAPI.getElretoUserInfo().uid
    }

    /**
     * Also fails the test if the latest dialog is no longer showing.
     */
    private fun shown(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    private fun shownTexts() = texts(shown().window!!.decorView)
    /**
     * Delivers an intent to an already-created activity through the instrumentation, as a relaunch
     * into the existing instance would.
     */
    private fun newIntent(a: android.app.Activity, i: Intent) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i)
    /**
     * nextStartedActivity removes the intent it returns, so successive calls yield successive
     * starts, or null once none are left.
     */
    private fun started() = shadowOf(center).nextStartedActivity

    @Test
    fun myTabOpensTheTaskPageAndTheLoadingViewGoesWhenItHasLoaded() {
        open()
        assertEquals("https://www.taskhub.example/home.php?mod=task&do=apptask&mobile=2", shadowOf(web).lastLoadedUrl)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        idle()
        // A successful load hides the loading view as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, center.findViewById<View>(R.id.task_center_loading).visibility)
    }

    @Test
    fun aTaskConfigHandsBackTheClaimEventOnceTheAppHasWatchedMore() {
        open()
        val uid = login()
        val status = """{"taskid":3,"scriptname":"watch_duanju","uid":$uid,"isseries":1,"series_progress":0,"curr_progress_node":0,"next_progress_node":1,
            "series_lastactiontime":1000,"lastupdate":1000,"elreto_dateline":1000,"series_all_status":{"1":{"bonus":10},"5":{"bonus":20}}}"""
        // With nothing watched yet, the status produces no claim, so the bridge returns null.
        assertNull(page.watchDuanjuConfig(status))
        // A watched minute, as the drama pendant credits it (the pendant's counting is job 22's).
        WatchDuanjuManager.getInstance(center).updateTaskProgress(60)
        // The same status now yields a claim for progress 1 that carries the logged-in uid.
        val event = JsonParser.parseString(page.watchDuanjuConfig(status)).asJsonObject
        assertEquals("watch_duanju_event", event["eventType"].asString)
        assertEquals(1, event["progress"].asInt)
        assertEquals(uid, event["uid"].asInt)
    }

    @Test
    fun rewardDialogsShowTheBonusOfTheResponseOrItsProgressNode() {
        open()
        // In the shared series, node n is worth 10n coins.
        val series = """"isseries":1,"series_all_status":{"1":{"bonus":10},"2":{"bonus":20},"3":{"bonus":30}}"""
        // For a non-series task the dialog shows the task's own bonus, 50.
        page.openRewardTipDialog("""{"code":1,"msg":"签到成功","tasktype":"signin","taskinfo":{"isseries":0,"bonus":50}}""")
        assertEquals(listOf("签到成功", "+50金币"), shownTexts())
        page.openRewardMoreDialog("""{"code":2,"tasktype":"watch_duanju","draw_progress":2,"taskinfo":{"scriptname":"watch_duanju",$series}}""")
        // A series reward shows the bonus of the draw_progress node: node 2 gives +20.
        assertEquals(listOf("恭喜获得奖励", "+20金币", "看视频再领388金币", "放弃"), shownTexts())
        // With nodes 1 and 2 reached, 10 + 20 gives the +30 shown below.
        page.openRewardUnlockDialog("""{"code":2,"tasktype":"fanka","draw_progress":2,"taskinfo":{"scriptname":"fanka",$series}}""")
        // A meal card (fanka) unlock pays the sum of the nodes reached.
        assertEquals(listOf("恭喜获得饭卡", "+30金币", "看视频解锁", "放弃"), shownTexts())
        page.watchAdsReward("""{"code":1,"tasktype":"watch_videoad","draw_progress":1,"taskinfo":{"scriptname":"watch_videoad",$series}}""")
        idle()
        // The watch-ads reward is a DialogFragment found by its tag, not a plain Dialog, so its
        // texts are read from its view.
        val ads = center.supportFragmentManager.findFragmentByTag("WatchAdsDialogFragment") as WatchAdsDialogFragment
        // It shows node 1's 10 coins now and offers node 2's 20 coins for another video.
        assertEquals(listOf("恭喜获得10金币", "本次奖励10金币", "再看一个视频最高可得20金币", "看视频领20金币"), texts(ads.requireView()))
        // Even an empty argument opens the new-red fragment.
        page.newRedReward("")
        idle()
        assertTrue(center.supportFragmentManager.findFragmentByTag("NewRedFragment") is NewRedFragment)
        page.openInfoTipDialog("明天再来")
        assertEquals(listOf("温馨提示", "明天再来"), shownTexts())
        // A tip request without a response is ignored.
        page.openRewardTipDialog("")
    }

    @Test
    fun navigationBridgesOpenTheTabsTheRewardVideoAndTheGuideDialog() {
        open()
        page.goToWatchDuanju("")
        // Each navigation bridge starts an activity whose msgtype extra names the destination.
        assertEquals("watch_recommend_drama", started().getStringExtra("msgtype"))
        page.goToWatchShortVideoChannel("")
        assertEquals("watch_short_video_channel", started().getStringExtra("msgtype"))
        // The taskinfo's taskid (7) and series_progress (3) travel as extras on the reward video
        // intent.
        page.goToWatchRewardVideo("""{"code":1,"tasktype":"watch_videoad","taskinfo":{"taskid":7,"scriptname":"watch_videoad","series_progress":3,"is_progress_node":1,"isseries":1}}""")
        val video = started()
        assertEquals(RewardVideoActivity::class.java.name, video.component!!.className)
        assertEquals(7, video.getIntExtra("reward_video_related_task_id", 0))
        assertEquals(3, video.getIntExtra("related_task_progress", 0))
        // The guide action go_to_small_video_channel is expected to become msgtype
        // watch_short_video_channel once the claim button is clicked.
        page.openActionGuideDialog("去看小视频赚金币", "去看看", "go_to_small_video_channel", "")
        assertEquals(listOf("信息提示", "去看看", "去看小视频赚金币", "放弃"), shownTexts())
        shown().findViewById<View>(R.id.button_claim_reward).performClick()
        val tab = started()
        assertEquals("watch_short_video_channel", tab.getStringExtra("msgtype"))
        // Handing that intent to the main activity selects tab 2.
        newIntent(main, tab)
        idle()
        assertEquals(2, main.findViewById<TabLayout>(R.id.main_tabs).selectedTabPosition)
    }

    @Test
    fun shareAndLoginBridges() {
        open()
        // The share bridge shows ShareAppDialog; it is dismissed before the next bridge call.
        page.shareAppToFriends("""{"invite_webpage_type":"invite","invite_url":"https://www.taskhub.example/invite","invite_code":"AB12","inviter_uid":5}""")
        idle()
        assertTrue(shown() is ShareAppDialog)
        shown().dismiss()
        page.shareWebPageToWX("""{"web_url":"https://www.taskhub.example/p/1","title":"好剧","thumb_url":"","is_timeline":true}""")
        // Sharing a web page starts an activity in the com.tencent.mm package, with the page URL
        // in the WeChat SDK's webpage extra.
        val wx = shadowOf(center).nextStartedActivity
        assertEquals("com.tencent.mm", wx.component!!.packageName)
        assertEquals("https://www.taskhub.example/p/1", wx.getStringExtra("_wxwebpageobject_webpageUrl"))
        // The login bridge shows DjxLoginDialog.
        page.requestElretoLogin("""{"js_source":"taskcenter"}""")
        idle()
        assertTrue(shown() is DjxLoginDialog)
        shown().dismiss()
    }

    @Test
    fun creditsFromThePageReachMyTab() {
        open()
        val uid = login()
        // A credit update for the logged-in uid sets the coin count both in the user info and on
        // the 我的 counter.
        page.updateUserCredits("""{"uid":$uid,"isCreditsUpdate":true,"coinCount":1234,"cashCount":56}""")
        idle()
        assertEquals(1234, DiscuzAPI.getElretoUserInfo().excreditCoinCount)
        assertEquals(listOf("1234"), texts(main.findViewById(R.id.elreto_coin_count)))
        // A malformed update changes nothing.
        page.updateUserCredits("""{"uid":$uid}""")
        assertEquals(1234, DiscuzAPI.getElretoUserInfo().excreditCoinCount)
    }

    @Test
    fun claimResultsGoToTheTreasureOrARewardDialog() {
        open()
        // A watch_smallvideo result with code 1 shows the follow-up offer with the task's bonus of
        // 66.
        page.onClaimTaskEventResult("""{"code":1,"tasktype":"watch_smallvideo","draw_progress":1,"taskinfo":{"scriptname":"watch_smallvideo","bonus":66}}""")
        assertEquals(listOf("再看一个视频额外获得", "+66金币", "去领取", "放弃"), shownTexts())
        // For a treasure result, code -20 still brings up OpenTreasureDialog.
        page.onClaimTaskEventResult("""{"code":-20,"tasktype":"treasure","draw_progress":11,"msg":"今日已开完"}""")
        idle()
        assertTrue(shown() is OpenTreasureDialog)
    }

    @Test
    fun intentsAndBusEventsReachThePage() {
        open()
        // The same task event reaches the page three ways, each carrying its own progress: as an
        // intent extra (2), as a WatchAdsEvent on the bus (3) and as an OpenTreasureEvent (4).
        newIntent(center, Intent(app, TaskCenterActivity::class.java).putExtra("msgtype", "task_event_watch_ads").putExtra("watch_ads_event", """{"eventType":"watch_ads_event","progress":2}"""))
        idle()
        assertEquals(2, AppFlow.lastTaskEvent(web)!!["progress"].asInt)
        Bus.getInstance().sendEvent(WatchAdsEvent(true, """{"eventType":"watch_ads_event","progress":3}"""))
        idle()
        assertEquals(3, AppFlow.lastTaskEvent(web)!!["progress"].asInt)
        Bus.getInstance().sendEvent(OpenTreasureEvent(true, """{"eventType":"open_treasure_event","progress":4}"""))
        idle()
        assertEquals(4, AppFlow.lastTaskEvent(web)!!["progress"].asInt)
        // The login request starts WeChat. The later result intent must report js_taskid 7 from
        // this request, so the activity holds the request between the two calls.
        page.requestWechatLogin("""{"js_taskid":7}""")
        assertEquals("com.tencent.mm", started().component!!.packageName)
        newIntent(center, Intent(app, TaskCenterActivity::class.java).putExtra("msgtype", "request_wechat_login_result").putExtra("result", "1"))
        assertEquals("""javascript:reportWxLoginResult("{\"js_taskid\":7,\"result\":\"1\"}")""", shadowOf(web).lastEvaluatedJavascript)
        // A logout event reloads the page with a refreshtime query parameter.
        Bus.getInstance().sendEvent(LogoutEvent(true, true))
        idle()
        assertTrue(shadowOf(web).lastLoadedUrl.contains("&refreshtime="))
        // After a playing_custom_drama intent, goToWatchDuanju finishes the centre instead of
        // starting an activity.
        newIntent(center, Intent(app, TaskCenterActivity::class.java).putExtra("msgtype", "playing_custom_drama").putExtra("playing_custom_drama", "{}"))
        page.goToWatchDuanju("")
        assertTrue(center.isFinishing)
        assertNull(started())
    }
}
