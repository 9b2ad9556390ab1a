/*
 * Tests the drama player opened from the feed grid: speed, favourite, like, share, the info page
 * and back; unlocking a locked episode through the reward ad; and a draw ad between episodes
 * alongside the coin timer. djxAnswer turns an SDK service callback into a return value, and
 * lockedEpisodes and the favourite checks read the SDK through it. The private helpers read
 * visible texts, click a shown TextView by its text and find views by id.
 */
package com.elreto.klduanju

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.core.business.view.controller.DJXDrawControllerLayout2
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXEpisodeStatus
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.task.WatchDuanjuManager
import com.elreto.klduanju.views.PlaySpeedDialog
import com.elreto.klduanju.views.ShareCustomDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The stand-in SDK's answer to a service call made on the main thread. */
fun <T> djxAnswer(call: (IDJXService.IDJXCallback<T>) -> Unit): T? {
    // result is read as soon as call returns, so it stays null when onSuccess comes later or
    // onError runs.
    var result: T? = null
    call(object : IDJXService.IDJXCallback<T> {
        override fun onSuccess(data: T?, others: DJXOthers?) { result = data }
        override fun onError(error: DJXError) {}
    })
    return result
}

@RunWith(RobolectricTestRunner::class)
class DramaPlayerTest {
    private fun screen(a: DramaCustomDetailActivity) = AppFlow.texts(a.window.decorView)

    /**
     * Clicks the first shown TextView whose text is exactly [text], throwing if there is none.
     */
    private fun tap(a: DramaCustomDetailActivity, text: String) =
        AppFlow.views(a.window.decorView, TextView::class.java).first { it.text == text }.performClick()

    private fun <T : View> v(a: DramaCustomDetailActivity, id: Int) = a.findViewById<T>(id)

    /**
     * Numbers of the locked episodes as getEpisodesStatus reports them for [freeSet].
     */
    private fun lockedEpisodes(id: Long, freeSet: Int) =
        djxAnswer<List<DJXEpisodeStatus>> { DJXSdk.service().getEpisodesStatus(id, freeSet, it) }!!.filter { it.isLocked }.map { it.index }

    @Test
    fun playsTheChosenDramaWithSpeedFavouriteLikeShareInfoAndBack() {
        val player = AppFlow.toPlayer(AppFlow.toMain())
        val drama = player.getPlayingDrama()!!
        // The header takes its episode count from the drama's total; playback starts at episode 1
        // and speed 1.0x.
        assertTrue(screen(player).containsAll(listOf(drama.title, "第1集 / 共${drama.total}集", "播放中 1.0x", "第1集")))

        player.findViewById<View>(R.id.drama_detail_activity_speed_btn).performClick()
        (ShadowDialog.getLatestDialog() as PlaySpeedDialog).findViewById<View>(R.id.play_speed_fourth).performClick()
        assertEquals("1.5X", v<TextView>(player, R.id.drama_detail_activity_set_speed_text).text)
        assertTrue(screen(player).contains("播放中 1.5x"))

        player.findViewById<View>(R.id.drama_detail_activity_favor_btn).performClick()
        assertEquals("已追剧", v<TextView>(player, R.id.drama_detail_activity_favor_text).text)
        player.findViewById<View>(R.id.drama_detail_activity_favor_btn).performClick()
        assertEquals("追剧", v<TextView>(player, R.id.drama_detail_activity_favor_text).text)
        // Two taps end unfavourited, both on the button and in the SDK's favourite list.
        assertFalse(djxAnswer<List<DJXDrama>> { DJXSdk.service().getFavorList(0, 0, it) }!!.any { it.id == drama.id })

        // The like count before tapping comes from the single SDK controller layout; a tap shows
        // it plus one.
        val likes = AppFlow.views(player.window.decorView, DJXDrawControllerLayout2::class.java).single().dramaDetail!!.likeCount
        player.findViewById<View>(R.id.drama_detail_activity_like_btn).performClick()
        assertTrue(v<DJXLikeButton>(player, R.id.drama_detail_activity_like_btn).isLiked)
        assertEquals((likes + 1).toString(), v<TextView>(player, R.id.drama_detail_activity_like_num).text)

        player.findViewById<View>(R.id.drama_detail_activity_share_icon).performClick()
        (ShadowDialog.getLatestDialog() as ShareCustomDialog).findViewById<View>(R.id.share_to_wechat_timeline).performClick()
        val clip = (player.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Sharing to the timeline puts the preset text with the drama's title on the clipboard.
        assertTrue(clip.startsWith("预设文案：") && clip.contains(drama.title))

        player.findViewById<View>(R.id.drama_detail_activity_item_cover).performClick()
        AppFlow.idle()
        // The cover opens the info fragment, back removes it, and the back frame finishes the
        // activity.
        assertTrue(player.supportFragmentManager.findFragmentByTag("DramaInfoDetailFragment")!!.isVisible)
        player.onBackPressed()
        AppFlow.idle()
        assertNull(player.supportFragmentManager.findFragmentByTag("DramaInfoDetailFragment"))
        player.findViewById<View>(R.id.btn_back_frame_layout).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun aLockedEpisodeUnlocksTheLockSetAfterTheRewardAd() {
        val player = AppFlow.toPlayer(AppFlow.toMain())
        val id = player.getPlayingDrama()!!.id
        // With freeSet 12, episodes 13 to 60 start locked; entry 12 of the episode dialog is
        // episode 13.
        assertEquals((13..60).toList(), lockedEpisodes(id, 12))
        player.findViewById<View>(R.id.drama_detail_activity_enter_btn).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(12)
        AppFlow.idle(1000)
        assertTrue(screen(player).containsAll(listOf("第13集 / 共60集", "未解锁")))
        // About 2.5 s later the reward is granted: the toast shows, playback resumes and
        // block_view is gone.
        AppFlow.idle(2500)
        assertEquals("解锁剧集的奖励已经发放", ShadowToast.getTextOfLatestToast())
        assertTrue(screen(player).contains("播放中 1.0x"))
        assertEquals(View.GONE, v<View>(player, R.id.block_view).visibility)
        // The unlock freed episodes 13 to 17, five in all, so 18 to 60 stay locked.
        assertEquals((18..60).toList(), lockedEpisodes(id, 12))
    }

    @Test
    fun aDrawAdShowsAtItsPositionAndTheCoinTimerRunsOnlyWhilePlaying() {
        val player = AppFlow.toPlayer(AppFlow.toMain())
        val top = v<TextView>(player, R.id.drama_detail_activity_top_title_text)
        val start = WatchDuanjuManager.getWatchedTime()
        AppFlow.idle(5000)
        val played = WatchDuanjuManager.getWatchedTime()
        // At least 4 of the 5 seconds must count, leaving one second of slack.
        assertTrue("$start -> $played", played - start >= 4)
        // The controller's first child toggles pause; five paused seconds add nothing.
        AppFlow.views(player.window.decorView, DJXDrawControllerLayout2::class.java).single().getChildAt(0).performClick()
        assertTrue(screen(player).contains("已暂停"))
        AppFlow.idle(5000)
        assertEquals(played, WatchDuanjuManager.getWatchedTime())

        // From episode 1, taps one to four reach episodes 2 to 5, the fifth shows the draw ad with
        // the top title hidden, and the sixth reaches episode 6.
        repeat(5) { tap(player, "下一个"); AppFlow.idle(200) }
        assertTrue(screen(player).contains("广告"))
        assertEquals(View.INVISIBLE, top.visibility)
        tap(player, "下一个")
        AppFlow.idle(200)
        assertTrue(screen(player).containsAll(listOf("第6集 / 共60集", "第6集", "播放中 1.0x")))
        assertEquals(View.VISIBLE, top.visibility)
    }
}
