/*
 * Robolectric tests for the 追剧 tab of the main screen and its three list tabs. open() starts the
 * app, selects that tab and stores the FollowingDramaFragment. The tabs property and list() both
 * read through that stored fragment, so they need open() first. list() switches tabs and finds the
 * list page by its categoryName argument. The tests favour a drama from the feed and check which
 * titles each tab shows. They also check which tab is selected first, before and after a WeChat
 * sign-in.
 */
package com.elreto.klduanju

import android.view.View
import android.widget.TextView
import com.elreto.klduanju.drama.fragment.DramaHomeFragment
import com.elreto.klduanju.drama.fragment.DramaListFragment
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.main.DramaDrawFragment
import com.elreto.klduanju.main.FollowingDramaFragment
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FollowingTest {
    /**
     * Reassigned by every open(), so later lookups always go through the most recently opened main
     * screen.
     */
    private lateinit var following: FollowingDramaFragment
    private val tabs get() = following.requireView().findViewById<TabLayout>(R.id.following_drama_tabLayout)

    /** A start of the app, then its 追剧 tab. */
    private fun open(): MainActivity {
        val main = AppFlow.toMain()
        // Tab index 3 is 追剧; idle(500) lets the pager and the tab's child fragments settle before
        // the lookup.
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(3)!!.view.performClick()
        AppFlow.idle(500)
        following = main.supportFragmentManager.fragments.first { it is FollowingDramaFragment } as FollowingDramaFragment
        return main
    }

    /**
     * Clicks the favour button on the feed's draw fragment, which favours the drama the feed is
     * playing.
     */
    private fun favourInFeed(main: MainActivity) =
        main.supportFragmentManager.fragments.first { it is DramaDrawFragment }.requireView().findViewById<View>(R.id.djx_btn_draw_favor).performClick()

    /** Taps the tab [name] and returns its list page. */
    private fun list(name: String): DramaListFragment {
        // Picks the first tab whose text equals name; first throws if no tab matches, which fails
        // the test.
        tabs.getTabAt((0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text == name })!!.view.performClick()
        AppFlow.idle(500)
        // Several list pages can exist at once, so the right one is chosen by its categoryName
        // argument.
        return following.childFragmentManager.fragments
            .first { it is DramaListFragment && it.arguments?.getString("categoryName") == name } as DramaListFragment
    }

    private fun DramaListFragment.titles() = AppFlow.views(requireView(), TextView::class.java)
        .filter { it.id == R.id.djx_drama_title_custom }.map { it.text.toString() }

    @Test
    fun followingShowsEveryonesDramasMyFavouritesAndWhatIWatched() {
        val main = open()
        // The three tabs appear in this order, and the first one is selected by default.
        assertEquals(listOf("大家在追", "我的收藏", "最近看过"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(0, tabs.selectedTabPosition)
        val home = following.childFragmentManager.fragments.first { it is DramaHomeFragment }.requireView()
        val rows = AppFlow.views(home, TextView::class.java)
        // Each row of everyone's list is a TextView; 21 rows are expected.
        assertEquals(21, rows.size)
        // The feed played 北境战神 first, so everyone's list puts it last.
        assertTrue(rows.last().text.startsWith("北境战神\n第1集"))
        // Tapping the top row plays that drama inside the home page; its title and "第1集 / 共60集"
        // then appear in the page's texts.
        rows.first().performClick()
        AppFlow.idle(2000)
        assertTrue(AppFlow.texts(home).containsAll(listOf("重回十八岁的她", "第1集 / 共60集")))

        // Favourites start empty, and after the feed favour they hold only 北境战神. Recently watched
        // lists the drama just tapped ahead of the feed's first drama.
        assertEquals(emptyList<String>(), list("我的收藏").titles())
        favourInFeed(main)
        AppFlow.idle()
        assertEquals(listOf("北境战神"), list("我的收藏").titles())
        assertEquals(listOf("重回十八岁的她", "北境战神"), list("最近看过").titles())
    }

    @Test
    fun itStartsOnMyFavouritesOnlyForASignedInUserWithFavourites() {
        // The favour is made while signed out, and on reopening the screen still starts on tab 0.
        favourInFeed(open())
        open()
        assertEquals(0, tabs.selectedTabPosition) // signed out

        // A successful WeChat auth answer (errCode 0) is fed in, and the test waits until a uid is
        // set.
        AppFlow.weChatAnswers(SendAuth.Resp().apply { errCode = 0; code = "c-j8a"; state = "none" })
        AppFlow.idleUntil { LoginActivity.getUid() != null }
        // The favourites list is refreshed as the signed-in user; the 3000 ms idle lets the answer
        // arrive before the screen is reopened.
        list("我的收藏").requireView().findViewById<SmartRefreshLayout>(R.id.drama_item_list_refresh).autoRefresh()
        AppFlow.idle(3000)
        open()
        // Signed in and with a favourite, the reopened screen starts on 我的收藏 (tab 1).
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals(listOf("北境战神"), list("我的收藏").titles())
    }
}
