/*
 * Checks the 剧场 tab (main tab 1). DramaDiscoverFragment shows category tabs, and each tab is
 * backed by a DramaListFragment keyed by its categoryName argument. Each page is a paged grid that
 * reloads and loads more through SmartRefreshLayout, and tapping a card opens
 * DramaCustomDetailActivity. The @Before step opens the tab and stores the fragment before every
 * test, so the helpers can rely on theatre.
 */
package com.elreto.klduanju

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.drama.fragment.DramaListFragment
import com.elreto.klduanju.main.DramaDiscoverFragment
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TheatreTest {
    private lateinit var main: MainActivity
    private lateinit var theatre: DramaDiscoverFragment

    @Before
    fun open() {
        main = AppFlow.toMain()
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)!!.view.performClick()
        AppFlow.idle(500)
        theatre = main.supportFragmentManager.fragments.first { it is DramaDiscoverFragment } as DramaDiscoverFragment
    }

    private val tabs get() = theatre.requireView().findViewById<TabLayout>(R.id.drama_discovery_tabLayout)

    /** Taps the tab [name] and returns its page. */
    private fun page(name: String): DramaListFragment {
        // Finds the tab by its text and clicks its view; first fails if no tab has that name.
        tabs.getTabAt((0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text == name })!!.view.performClick()
        AppFlow.idle(500)
        // Returns the child page whose categoryName argument matches; first fails if that page has
        // not been added.
        return theatre.childFragmentManager.fragments
            .first { it is DramaListFragment && it.arguments?.getString("categoryName") == name } as DramaListFragment
    }

    private fun DramaListFragment.grid() = requireView().findViewById<RecyclerView>(R.id.drama_item_list_recyclerview)
    /**
     * count reads the adapter, which can hold more items than are laid out; titles reads only the
     * bound title views.
     */
    private fun DramaListFragment.count() = grid().adapter!!.itemCount
    private fun DramaListFragment.titles() = AppFlow.views(grid(), TextView::class.java)
        .filter { it.id == R.id.djx_drama_title_custom }.map { it.text.toString() }

    private fun DramaListFragment.pull(more: Boolean) {
        // more selects autoLoadMore over autoRefresh, and the long idle after it gives the load
        // time to complete.
        requireView().findViewById<SmartRefreshLayout>(R.id.drama_item_list_refresh).apply { if (more) autoLoadMore() else autoRefresh() }
        AppFlow.idle(3000)
    }

    @Test
    fun theatreShowsTheCategoriesAsPagedGridsAndACardOpensThePlayer() {
        assertEquals(listOf("推荐", "新剧", "爆款", "都市", "逆袭", "古装", "甜宠", "悬疑", "家庭", "战神", "穿越", "科幻"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val recommended = page("推荐")
        // Recommended starts with 20 items; a load-more adds one (21), and a refresh brings it
        // back to 20.
        assertEquals(20, recommended.count())
        recommended.pull(more = true)
        assertEquals(21, recommended.count())
        recommended.pull(more = false)
        assertEquals(20, recommended.count())

        val scifi = page("科幻")
        // Title index 1 and grid child 1 are the same card here, so the click opens 时间管理局.
        assertEquals("时间管理局", scifi.titles()[1])
        scifi.grid().getChildAt(1).performClick()
        AppFlow.idle()
        assertEquals(DramaCustomDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The tapped drama reaches the detail activity through its static outerDrama.
        assertEquals("时间管理局", DramaCustomDetailActivity.outerDrama!!.title)
    }

    @Test
    fun newHotAndCategoryTabsKeepOnlyTheirDramasAndLoadMorePastTheEndAddsNothing() {
        val new = page("新剧")
        assertEquals(8, new.count()) // online for at most 30 days
        assertEquals(listOf("心动信号", "重回十八岁的她", "穿越之我在大唐开饭馆"), new.titles().take(3))
        val hot = page("爆款")
        assertEquals(9, hot.count()) // 1500+ fans, a level label or potential
        assertEquals(listOf("北境战神", "重回十八岁的她", "逆袭之王"), hot.titles().take(3))
        val costume = page("古装")
        assertEquals(listOf("凤鸣长安", "寒门状元"), costume.titles())
        // Two load-mores on a category holding two dramas leave the list unchanged.
        costume.pull(more = true)
        costume.pull(more = true)
        assertEquals(listOf("凤鸣长安", "寒门状元"), costume.titles())
    }
}
