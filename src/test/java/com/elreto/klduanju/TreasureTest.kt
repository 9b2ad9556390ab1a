/*
 * Tests the treasure-chest task: the countdown on the 我的 tab's TreasureTaskFragment pendant and
 * its notification, the task centre bridge that turns a tap into an open or apply event, and the
 * dialogs for the server's answer. treasureTask builds the status the page would hand over, and
 * result builds the claim answer. Bridge calls go through AppFlow.page on a fresh WebAppInterface
 * of the centre, and the event posted to the page is read back with AppFlow.lastTaskEvent. Login
 * comes first wherever a chest must open, because without it the pendant offers login instead.
 */
package com.elreto.klduanju

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.page
import com.elreto.klduanju.AppFlow.texts
import com.elreto.klduanju.main.MyInfoFragment
import com.elreto.klduanju.task.TreasureTaskFragment
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.views.DjxLoginDialog
import com.elreto.klduanju.views.InfoTipDialog
import com.elreto.klduanju.views.OpenTreasureDialog
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebView::class])
class TreasureTest {
    /**
     * Answers the WeChat auth with a fixed code and waits until user info exists; its uid goes
     * into every status.
     */
    private fun login(): Int {
        AppFlow.weChatAnswers(SendAuth.Resp().apply { errCode = 0; code = "treasure-user"; state = "none" })
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getElretoUserInfo() != null })
        return DiscuzAPI.getElretoUserInfo().uid
    }

    /** The treasure task as the server's page hands it to the app: 10 chests of 88 coins, 5 minutes apart. */
    private fun treasureTask(uid: Int, opened: Int = 0, allowApply: Int = 0) = """{"taskid":12,"scriptname":"treasure",
        "uid":$uid,"isseries":1,"status":0,"allowapply":$allowApply,"series_num":10,"progress_duration":5,
        "curr_progress_node":$opened,"series_progress":$opened,"next_progress_node":${opened + 1},
        "series_lastactiontime":${if (opened > 0) System.currentTimeMillis() / 1000 else 0},
        "lastupdate":0,"elreto_dateline":0,"next_phase_reward":{"bonus":88},
        "series_all_status":{${(1..10).joinToString(",") { "\"$it\":{\"bonus\":88,\"rewarded\":${if (it <= opened) 1 else 0}}" }}}}"""

    /**
     * Only the code varies; draw_progress is fixed at 1.
     */
    private fun result(uid: Int, code: Int) =
        """{"code":$code,"uid":$uid,"taskid":12,"tasktype":"treasure","draw_progress":1,"msg":"ok"}"""

    /** 我的 tab's treasure pendant. */
    private fun myPendant(main: MainActivity): TreasureTaskFragment {
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(4)!!.select()
        idle(500)
        val my = main.supportFragmentManager.fragments.first { it is MyInfoFragment }
        // The pendant is a child of MyInfoFragment, and single requires exactly one.
        return my.childFragmentManager.fragments.filterIsInstance<TreasureTaskFragment>().single()
    }

    /**
     * While counting, the label shows mm:ss; once a chest can open, it shows 开宝箱.
     */
    private fun bar(f: TreasureTaskFragment) = f.requireView().findViewById<TextView>(R.id.task_treasure_take_coin).text.toString()
    private fun tap(f: TreasureTaskFragment) {
        f.requireView().findViewById<View>(R.id.task_treasure_container).performClick()
        idle()
    }
    /**
     * Pairs the latest dialog with its texts for destructuring.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog().let { it to texts(it.window!!.decorView) }
    private fun pendantOf(center: TaskCenterActivity) =
        center.supportFragmentManager.fragments.filterIsInstance<TreasureTaskFragment>().single()

    @Test
    fun theChestCountsDownOpensThroughThePageAndTheResultRestartsTheCountdown() {
        val main = AppFlow.toMain()
        val uid = login()
        val pendant = myPendant(main)
        // The first countdown is about five minutes, so it reads 05:xx or 04:xx.
        assertTrue(bar(pendant), bar(pendant).matches(Regex("0[45]:\\d\\d")))
        idle(300_000)
        assertEquals("开宝箱", bar(pendant))
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The ready chest also posts notification id 300 with this title.
        assertEquals("开宝箱领金币", shadowOf(nm).getNotification(300).extras.getString("android.title"))

        // The pendant opens the task centre, whose page hands over the task; the chest there opens.
        tap(pendant)
        val center = AppFlow.follow(main) as TaskCenterActivity
        val web = center.findViewById<WebView>(R.id.task_webview)
        page { center.WebAppInterface().treasureTaskConfig(treasureTask(uid)) }
        idle(1000)
        val event = AppFlow.lastTaskEvent(web)!!
        // The open event is for chest 1 of task 12 for this uid.
        assertEquals(listOf("open_treasure_event", "treasure", "1", "$uid", "12"),
            listOf("eventType", "taskType", "progress", "uid", "taskId").map { event[it].asString })

        // The server's answer: the open counts, the reward shows and the next countdown runs.
        page { center.WebAppInterface().onClaimTaskEventResult(result(uid, 1)) }
        val (dialog, shown) = dialogTexts()
        assertTrue(dialog is OpenTreasureDialog)
        assertEquals(listOf("恭喜开启宝箱", "获得88金币", "今日共10个宝箱，已开启1个"), shown.take(3))
        idle(2000)
        // Two seconds into the restarted five-minute countdown, the centre's own pendant shows
        // 04:5x.
        assertTrue(bar(pendantOf(center)).matches(Regex("04:5\\d")))
    }

    @Test
    fun aRecreatedTaskCentreStillHandsTheClaimResultToItsChest() {
        val main = AppFlow.toMain()
        val uid = login()
        myPendant(main)
        main.findViewById<View>(R.id.elreto_coin_count).performClick()
        // The centre is built from the started intent and recreated before any bridge call, so the
        // claim must reach the chest of the recreated instance.
        val center = Robolectric.buildActivity(TaskCenterActivity::class.java, shadowOf(main).nextStartedActivity).setup().recreate().get()
        idle()
        page { center.WebAppInterface().treasureTaskConfig(treasureTask(uid)) }
        page { center.WebAppInterface().onClaimTaskEventResult(result(uid, 1)) }
        assertTrue(dialogTexts().first is OpenTreasureDialog)
    }

    @Test
    fun withoutLoginTheChestOffersLogin() {
        val main = AppFlow.toMain()
        tap(myPendant(main))
        val center = AppFlow.follow(main) as TaskCenterActivity
        val (tip, shown) = dialogTexts()
        assertTrue(tip is InfoTipDialog)
        assertTrue(shown.toString(), "登录后才能开宝箱领金币" in shown)
        idle(1500)
        // 1.5 seconds after the tip, the login dialog follows, and no event was posted to the
        // page.
        assertTrue(ShadowDialog.getLatestDialog() is DjxLoginDialog)
        assertNull(AppFlow.lastTaskEvent(center.findViewById(R.id.task_webview)))
    }

    @Test
    fun aNewTaskIsAppliedForFirstAndTheServersRefusalsAndTheDaysEndShowTheirDialogs() {
        val main = AppFlow.toMain()
        val uid = login()
        tap(myPendant(main))
        val center = AppFlow.follow(main) as TaskCenterActivity
        // With allowapply 1, the task must be applied for first: after the 301-second wait, a tap
        // sends app_apply with progress 0 instead of opening a chest.
        page { center.WebAppInterface().treasureTaskConfig(treasureTask(uid, allowApply = 1)) }
        val pendant = pendantOf(center)
        idle(301_000)
        tap(pendant)
        val event = AppFlow.lastTaskEvent(center.findViewById(R.id.task_webview))!!
        assertEquals("app_apply", event["eventType"].asString)
        assertEquals(0, event["progress"].asInt)

        // A refusal code of -20 still ends in OpenTreasureDialog.
        page { center.WebAppInterface().onClaimTaskEventResult(result(uid, -20)) }
        assertTrue(ShadowDialog.getLatestDialog() is OpenTreasureDialog)

        // All ten chests opened today: a tap shows the finished dialog, with no video to watch.
        page { center.WebAppInterface().treasureTaskConfig(treasureTask(uid, opened = 10)) }
        tap(pendant)
        val (dialog, shown) = dialogTexts()
        assertTrue(dialog is OpenTreasureDialog)
        // The whole text list is compared, so this dialog has no other texts.
        assertEquals(listOf("今日宝箱已全部开启", "今日10个宝箱已全部开启"), shown)
    }
}
