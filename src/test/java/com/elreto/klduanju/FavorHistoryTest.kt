/*
 * Robolectric tests that drive the favourites grid and the watch-history screen through the app's
 * real activities. The first test favours dramas in players reached through AppFlow. It then
 * checks the grid, fires a pull-to-refresh, and opens a card into the player. There it unfavours
 * the drama, hands the player's result back to the grid and checks the reload. The second test
 * watches a drama, leaves the player, and reads the history screen's text rows. Each step that
 * starts background work is followed by AppFlow.idle, so asserts see settled views.
 */
package com.elreto.klduanju

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.drama.DramaMyFavorListActivity
import com.elreto.klduanju.drama.DramaMyPlaylistActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavorHistoryTest {
    /**
     * Reads each laid-out child's title in on-screen order; only rows attached as children are
     * counted.
     */
    private fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.djx_drama_title_custom).text.toString() }

    /**
     * Clicks the player's favour button, then reports which drama was playing, so the caller knows
     * the title the grid should show.
     */
    private fun favour(player: DramaCustomDetailActivity): String {
        player.findViewById<View>(R.id.drama_detail_activity_favor_btn).performClick()
        return player.getPlayingDrama()!!.title
    }

    @Test
    fun theFavouritesGridRefreshesOpensThePlayerAndReloadsAfterAnUnfavour() {
        val main = AppFlow.toMain()
        val first = favour(AppFlow.toPlayer(main, 0))
        val app = RuntimeEnvironment.getApplication()
        val ctl = Robolectric.buildActivity(DramaMyFavorListActivity::class.java, Intent(app, DramaMyFavorListActivity::class.java)).setup()
        val list = ctl.get()
        AppFlow.idle()
        val grid = list.findViewById<RecyclerView>(R.id.djx_drama_favor_list_recyclerview)
        // With a single favour, the grid holds exactly that drama.
        assertEquals(listOf(first), titles(grid))

        val second = favour(AppFlow.toPlayer(main, 1))
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called, running the screen's refresh path
        // as a swipe would.
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.djx_draw_favor_list_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppFlow.idle()
        // The newest favourite comes first: the second favour is listed before the first.
        assertEquals(listOf(second, first), titles(grid))
        // Once the refresh has finished, the loading view is invisible and the spinner is stopped.
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.djx_drama_favor_list_loading).visibility)
        assertFalse(refresh.isRefreshing)

        grid.getChildAt(0).performClick()
        // The card starts the player for a result; Robolectric only records the intent, so the
        // player is built from it by hand.
        val started = shadowOf(list).nextStartedActivityForResult
        val player = Robolectric.buildActivity(DramaCustomDetailActivity::class.java, started.intent).setup().get()
        AppFlow.idle()
        assertEquals(second, player.getPlayingDrama()!!.title)
        player.findViewById<View>(R.id.drama_detail_activity_favor_btn).performClick()
        player.findViewById<View>(R.id.btn_back_frame_layout).performClick()
        assertTrue(player.isFinishing)
        // The list is paused before the result arrives and resumed after it, in the same order as
        // a real return from another activity.
        ctl.pause()
        shadowOf(list).receiveResult(started.intent, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        ctl.resume()
        AppFlow.idle()
        // Only the first favourite remains, since the second was unfavoured inside the player.
        assertEquals(listOf(first), titles(grid))
    }

    @Test
    fun theHistoryWidgetListsWatchedDramasLastWatchedFirst() {
        // The drama is opened from the main screen at index 2; the one it plays is the one
        // expected at the top of the history.
        val player = AppFlow.toPlayer(AppFlow.toMain(), 2)
        val watched = player.getPlayingDrama()!!
        player.findViewById<View>(R.id.btn_back_frame_layout).performClick()
        val app = RuntimeEnvironment.getApplication()
        val history = Robolectric.buildActivity(DramaMyPlaylistActivity::class.java, Intent(app, DramaMyPlaylistActivity::class.java)).setup().get()
        AppFlow.idle()
        val texts = AppFlow.texts(history.window.decorView)
        // Rows are the screen's texts after the 最近观看 heading, so rows[1] is the first entry under
        // it.
        val rows = texts.dropWhile { it != "最近观看" }
        // An entry is the title on one line, then episode 1, the total and the type joined by " ·
        // ".
        assertEquals("${watched.title}\n第1集 · 共${watched.total}集 · ${watched.type}", rows[1])
    }
}
