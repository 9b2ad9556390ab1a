/*
 * Hosts MoreFragment in a bare FragmentActivity after the app has reached its main screen and
 * checks its hidden version readout and its three buttons. The lazily built controller is shared
 * by morePanel and the first test, which pauses it to see the readout cleared. The button test
 * follows each started intent with AppFlow.follow and inspects the texts of the new screen.
 */
package com.elreto.klduanju

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.texts
import com.elreto.klduanju.drama.DramaActivity
import com.elreto.klduanju.main.MoreFragment
import com.elreto.klduanju.story.StoryHomeActivity
import com.elreto.klduanju.video.view.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** MoreFragment, which no screen of this build shows, in a plain host activity after the app's start. */
@RunWith(RobolectricTestRunner::class)
class MorePanelTest {
    /**
     * Lazy, so the host is only built when morePanel runs, after AppFlow.toMain.
     */
    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java) }

    private fun morePanel(): FragmentActivity {
        AppFlow.toMain()
        val host = controller.setup().get()
        // commitNow attaches the fragment synchronously, so its views exist when morePanel
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, MoreFragment()).commitNow()
        idle()
        return host
    }

    @Test
    fun fourQuickTapsShowTheVersionsButSlowOrFewerTapsDoNot() {
        val host = morePanel()
        val versions = host.findViewById<TextView>(R.id.tv_more_versions)
        // Three taps, a 600 ms pause, then one tap: the pause splits the run, so neither part
        // reaches four and the text stays empty.
        repeat(3) { versions.performClick() }
        idle(600)
        versions.performClick()
        assertEquals("", versions.text.toString())
        // Three more quick taps follow the single one, making four in a row, which fills in the
        // versions.
        repeat(3) { versions.performClick() }
        val text = versions.text.toString()
        // The text is passed as the failure message, so a mismatch shows what was read.
        assertTrue(text, text.startsWith("applog: ") && text.contains("djxsdk: ") && text.contains("穿山甲: ") && text.contains("环境: androidx"))
        // Leaving the screen clears them.
        controller.pause()
        assertEquals("", versions.text.toString())
    }

    @Test
    fun theButtonsOpenDramaStoryAndVideoScreensWithTheirContent() {
        val host = morePanel()
        host.findViewById<View>(R.id.btn_more_drama).performClick()
        val drama = AppFlow.follow(host)!!
        assertTrue(drama is DramaActivity)
        // Waits for the drama list to load before its texts are read.
        idle(1_000)
        assertTrue(texts(drama.window.decorView).any { it.startsWith("重回十八岁的她") })

        host.findViewById<View>(R.id.btn_more_story).performClick()
        val story = AppFlow.follow(host)!!
        assertTrue(story is StoryHomeActivity)
        assertTrue(texts(story.window.decorView).contains("短故事 · 推荐"))

        host.findViewById<View>(R.id.btn_more_video).performClick()
        val video = AppFlow.follow(host)!!
        assertTrue(video is VideoActivity)
        idle(1_000)
        assertTrue(texts(video.window.decorView).toString(), texts(video.window.decorView).any { it.startsWith("▶ 播放中") })
    }
}
