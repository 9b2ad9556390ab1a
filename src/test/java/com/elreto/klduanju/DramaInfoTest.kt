/*
 * Tests DramaInfoDetailFragment as opened over the drama player by tapping its title. The first
 * test reads the drama's texts, the episode grid with its playing tag and locks, the expand toggle
 * and playback of a tapped episode; the second favours the drama, reloads recommendations, follows
 * the type tag to search and switches to a recommended drama.
 */
package com.elreto.klduanju

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.model.DJXDrama
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.drama.fragment.DramaInfoDetailFragment
import com.elreto.klduanju.search.SearchResultActivity
import com.nex3z.flowlayout.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DramaInfoTest {
    private fun openInfo(player: DramaCustomDetailActivity): View {
        player.findViewById<View>(R.id.drama_detail_activity_title_hint).performClick()
        AppFlow.idle()
        // The cast fails if no fragment was added under this tag.
        return (player.supportFragmentManager.findFragmentByTag("DramaInfoDetailFragment") as DramaInfoDetailFragment).requireView()
    }

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both read as no lock.
     */
    private fun lockShown(cell: View) = cell.findViewById<View>(R.id.drama_lock).visibility == View.VISIBLE

    @Test
    fun showsTheDramaAndItsEpisodesWithLocksAndPlaysATappedEpisode() {
        val player = AppFlow.toPlayer(AppFlow.toMain())
        val drama = player.getPlayingDrama()!!
        val info = openInfo(player)
        // Status 0 reads 已完结 and any other value 未完结; the drama is expected to have 60 episodes.
        assertTrue(AppFlow.texts(info).containsAll(listOf(drama.title, "${drama.favoriteCount}人在追", drama.desc, drama.type,
            (if (drama.status == 0) "已完结" else "未完结") + " · 共60集")))

        val episodes = info.findViewById<RecyclerView>(R.id.drama_detail_number_list)
        // Episode i sits at adapter position i - 1, so episode 13 is position 12; only bound
        // holders are found, hence the scroll before reading cells 12 and 13.
        val cell = { i: Int -> episodes.findViewHolderForAdapterPosition(i - 1)!!.itemView }
        assertEquals(View.VISIBLE, cell(1).findViewById<View>(R.id.drama_playing_tag).visibility)
        episodes.scrollToPosition(12)
        AppFlow.idle()
        assertFalse(lockShown(cell(12)))
        // Episodes 1 to 12 play free and 13 on are locked, both before and after expanding.
        assertTrue(lockShown(cell(13)))
        info.findViewById<View>(R.id.drama_number_list_change_btn).performClick()
        AppFlow.idle()
        assertEquals("收起", info.findViewById<TextView>(R.id.drama_number_list_change_btn).text)
        assertEquals(60, episodes.adapter!!.itemCount)
        assertFalse(lockShown(cell(12)))
        assertTrue(lockShown(cell(13)))

        // Episode 3 is position 2; tapping it removes the info page and plays that episode.
        cell(3).performClick()
        AppFlow.idle()
        assertNull(player.supportFragmentManager.findFragmentByTag("DramaInfoDetailFragment"))
        assertTrue(AppFlow.texts(player.window.decorView).containsAll(listOf("第3集 / 共60集", "播放中 1.0x", "第3集")))
    }

    @Test
    fun favouriteRecommendationsAndTheTypeTag() {
        val player = AppFlow.toPlayer(AppFlow.toMain())
        val drama = player.getPlayingDrama()!!
        val info = openInfo(player)

        info.findViewById<View>(R.id.drama_detail_go_favor).performClick()
        assertEquals("已追剧", info.findViewById<TextView>(R.id.drama_detail_favor_text).text)
        assertEquals("已追剧", player.findViewById<TextView>(R.id.drama_detail_activity_favor_text).text)
        assertTrue(djxAnswer<List<DJXDrama>> { DJXSdk.service().getFavorList(0, 0, it) }!!.any { it.id == drama.id })

        val recommended = info.findViewById<RecyclerView>(R.id.drama_detail_recommend_list)
        // Nine recommendations show, and the change button keeps the count at nine.
        assertEquals(9, recommended.adapter!!.itemCount)
        info.findViewById<View>(R.id.drama_detail_recommend_change).performClick()
        AppFlow.idle()
        assertEquals(9, recommended.adapter!!.itemCount)

        val tag = info.findViewById<FlowLayout>(R.id.drama_label).getChildAt(0) as TextView
        tag.performClick()
        val search = AppFlow.follow(player) as SearchResultActivity
        // The first tag is the drama type, passed on as key_word; 600 ms later the results list
        // holds 2 dramas.
        assertEquals(drama.type, search.intent.getStringExtra("key_word"))
        AppFlow.idle(600)
        assertEquals(2, search.findViewById<RecyclerView>(R.id.dj_list).adapter!!.itemCount)

        // Picks a bound recommendation with a different title; it plays in the same player, hides
        // the info fragment without removing it and starts no activity.
        val other = (0 until recommended.childCount).map { recommended.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.djx_drama_title_custom).text != drama.title }
        val otherTitle = other.findViewById<TextView>(R.id.djx_drama_title_custom).text.toString()
        other.performClick()
        AppFlow.idle(500)
        assertNotEquals(drama.id, player.getPlayingDrama()!!.id)
        assertTrue(player.supportFragmentManager.findFragmentByTag("DramaInfoDetailFragment")!!.isHidden)
        assertTrue(AppFlow.texts(player.window.decorView).containsAll(listOf(otherTitle, "播放中 1.0x")))
        assertTrue(shadowOf(player).nextStartedActivity == null)
    }
}
