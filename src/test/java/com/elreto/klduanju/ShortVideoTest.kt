/*
 * Checks that the short video feed plays only while visible and that its coin timer follows play,
 * pause, the move to the next video and tab changes. The feed's own texts show its state: a
 * leading ▶ or ⏸, and 第2条 once the second video plays. timerPause on the task fragment and
 * ShortVideoTaskManager.watchedTime, read after idling, show the timer. The second test hosts
 * VideoDrawFragment2 in a plain FragmentActivity with its own floating timer.
 */
package com.elreto.klduanju

import android.view.View
import android.widget.Button
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.texts
import com.elreto.klduanju.main.VideoDrawFragment
import com.elreto.klduanju.main.VideoDrawFragment2
import com.elreto.klduanju.task.FloatingTaskFragment
import com.elreto.klduanju.task.ShortVideoTaskFragment
import com.elreto.klduanju.task.ShortVideoTaskManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortVideoTest {
    /**
     * Finds the tab by title rather than index and idles 500 ms so the switch's pause or resume
     * has run. first throws when no tab has that title.
     */
    private fun selectTab(main: MainActivity, title: String) {
        val tabs = main.findViewById<TabLayout>(R.id.main_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.select()
        idle(500)
    }

    /**
     * Depth-first search for a Button with the exact text. A non-matching Button or a leaf gives
     * null, and the elvis throws. runCatching around each child turns that throw into null so the
     * search moves on. Only a miss over the whole tree reaches the caller as no button.
     */
    private fun button(root: View, text: String): Button = when (root) {
        is Button -> root.takeIf { it.text == text }
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { runCatching { button(root.getChildAt(it), text) }.getOrNull() }
        else -> null
    } ?: error("no button $text")

    @Test
    fun smallVideoTabPlaysTheFeedAndTheCoinTimerFollowsPlayPauseAndCompletion() {
        val main = AppFlow.toMain()
        // single requires exactly one VideoDrawFragment among main's fragments.
        val tab = main.supportFragmentManager.fragments.filterIsInstance<VideoDrawFragment>().single()
        val feed = tab.requireView().findViewById<ViewGroup>(R.id.fl_container)
        val task = tab.childFragmentManager.findFragmentByTag("short_video_task_fragment") as ShortVideoTaskFragment
        // Another tab is on screen: the feed waits and the timer counts nothing.
        assertTrue(texts(feed).any { it.startsWith("⏸") })
        assertTrue(task.timerPause)

        selectTab(main, "小视频")
        assertTrue(texts(feed).toString(), texts(feed).any { it.startsWith("▶") })
        assertFalse(task.timerPause)
        // Ten idle seconds must count about ten. The range 9..11 allows one tick either way.
        idle(10_000)
        val watched = ShortVideoTaskManager.watchedTime
        assertTrue("watched $watched", watched in 9..11)

        button(feed, "播放/暂停").performClick()
        assertTrue(task.timerPause)
        idle(5_000)
        // While paused, the count must not move at all.
        assertEquals(watched, ShortVideoTaskManager.watchedTime)

        // Play again, then past the first video's end (18 s): the next one plays and counting goes on.
        button(feed, "播放/暂停").performClick()
        idle(20_000)
        assertTrue(texts(feed).any { it.contains("第2条") })
        assertFalse(task.timerPause)
        // Exactly 20 more, so no time is lost across the switch to the next video.
        assertEquals(watched + 20, ShortVideoTaskManager.watchedTime)

        // Leaving the tab pauses the feed and the timer.
        selectTab(main, "我的")
        assertTrue(task.timerPause)
        assertTrue(texts(feed).any { it.startsWith("⏸") })
    }

    @Test
    fun videoDrawFragment2ShowsTheFeedInAHostWithItsFloatingTimer() {
        AppFlow.toMain()
        // After toMain, a separate bare FragmentActivity hosts the fragment. commitNow makes its
        // view exist before the 1 s idle.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = VideoDrawFragment2()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle(1_000)
        val feed = fragment.requireView().findViewById<ViewGroup>(R.id.fl_container)
        val task = fragment.childFragmentManager.findFragmentByTag("floating_task_fragment") as FloatingTaskFragment
        // Unlike the tab, nothing has to select this fragment: it plays, and its timer runs, once
        // added.
        assertTrue(texts(feed).toString(), texts(feed).any { it.startsWith("▶") })
        assertFalse(task.timerPause)
        button(feed, "播放/暂停").performClick()
        assertTrue(task.timerPause)
    }
}
