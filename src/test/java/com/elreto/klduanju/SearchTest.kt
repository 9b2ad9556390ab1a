/*
 * Tests drama search from the 剧场 tab: the search screen with recommendations and history, the
 * result screen with its list, load-more and empty state, and opening a result in the player.
 * openSearch selects tab 1, taps the search button and builds the started SearchActivity with a
 * controller, so a test can pause and resume it. search types a keyword and taps search. results
 * types into the result screen's own box and waits 600 ms for its list, and titles reads the title
 * of each child the list has laid out.
 */
package com.elreto.klduanju

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.search.SearchResultActivity
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.StatusLayout
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /** 剧场's search button; the controller lets the test come back to the screen. */
    private fun openSearch(main: MainActivity): ActivityController<SearchActivity> {
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)!!.select()
        AppFlow.idle(1000)
        main.findViewById<View>(R.id.btn_search_drama_discover).performClick()
        // Built from the intent main just recorded, so each call gives a new SearchActivity.
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().also { AppFlow.idle() }
    }

    private fun search(a: SearchActivity, keyword: String) {
        a.findViewById<EditText>(R.id.input_content).setText(keyword)
        a.findViewById<View>(R.id.btn_search_main).performClick()
    }

    private fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.djx_drama_title_custom).text.toString() }

    private fun results(a: SearchResultActivity, keyword: String): RecyclerView {
        a.findViewById<EditText>(R.id.input_content).setText(keyword)
        AppFlow.idle(600)
        return a.findViewById(R.id.dj_list)
    }

    @Test
    fun aKeywordSearchShowsResultsThatOpenThePlayerAndIsKeptInHistory() {
        val main = AppFlow.toMain()
        val ctl = openSearch(main)
        val search = ctl.get()
        assertEquals(View.GONE, search.findViewById<View>(R.id.search_history_record_layout).visibility)
        // With no history yet, the history block is gone and six recommendations show.
        assertEquals(6, search.findViewById<RecyclerView>(R.id.search_recommend_list).adapter!!.itemCount)

        search(search, " 逆袭! ")
        val result = AppFlow.follow(search) as SearchResultActivity
        // The keyword reaches the result screen trimmed and without punctuation: " 逆袭! " becomes
        // 逆袭.
        assertEquals("逆袭", result.intent.getStringExtra("key_word"))
        AppFlow.idle(600)
        val list = result.findViewById<RecyclerView>(R.id.dj_list)
        assertEquals(listOf("逆袭之王"), titles(list))
        list.getChildAt(0).performClick()
        val player = AppFlow.follow(result) as DramaCustomDetailActivity
        assertEquals("逆袭之王", player.getPlayingDrama()!!.title)

        // Pausing and resuming shows the history, which now holds the one search.
        ctl.pause().resume()
        AppFlow.idle()
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.search_history_record_layout).visibility)
        assertEquals(1, search.findViewById<RecyclerView>(R.id.search_history_records).adapter!!.itemCount)
    }

    @Test
    fun aBlankKeywordIsRefusedAndHistoryIsCleared() {
        val main = AppFlow.toMain()
        val search = openSearch(main).get()
        // " !! " is empty once spaces and punctuation are removed, so only a toast appears and
        // nothing starts.
        search(search, " !! ")
        assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(search).nextStartedActivity)

        search(search, "凤鸣")
        search(search, "寒门")
        // A new search screen shows both saved keywords; their order is not checked, so the first
        // row may be either one.
        val again = openSearch(main).get()
        val history = again.findViewById<RecyclerView>(R.id.search_history_records)
        assertEquals(2, history.adapter!!.itemCount)
        history.getChildAt(0).findViewById<View>(R.id.tvHistory).performClick()
        assertTrue(shadowOf(again).nextStartedActivity.getStringExtra("key_word") in listOf("凤鸣", "寒门"))

        again.findViewById<View>(R.id.search_clear_history).performClick()
        (ShadowDialog.getLatestDialog() as CustomDialog).findViewById<View>(R.id.dialogCustomCancel).performClick()
        assertEquals(View.GONE, again.findViewById<View>(R.id.search_history_record_layout).visibility)
        assertTrue(again.getSharedPreferences("search_history", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun loadMoreThenANewKeywordStartsAtPageOneAndNoMatchShowsTheEmptyState() {
        val search = openSearch(AppFlow.toMain()).get()
        // A one-character keyword matches many dramas, so the first page has more than one result.
        search(search, "的")
        val result = AppFlow.follow(search) as SearchResultActivity
        AppFlow.idle(600)
        val list = result.findViewById<RecyclerView>(R.id.dj_list)
        val first = list.adapter!!.itemCount
        assertTrue(first > 1)

        val refresh = result.findViewById<SmartRefreshLayout>(R.id.refresh)
        // SmartRefreshLayout keeps its load-more listener in a private field, so it is read by
        // reflection and invoked directly instead of dragging the list.
        val loadMore = SmartRefreshLayout::class.java.getDeclaredField("mLoadMoreListener").apply { isAccessible = true }
        (loadMore.get(refresh) as OnLoadMoreListener).onLoadMore(refresh)
        AppFlow.idle()
        // No further items arrive, so the count is unchanged.
        assertEquals(first, list.adapter!!.itemCount)

        // A new keyword typed on the result screen starts again from page one: only 寒门状元 is listed
        // and the empty state stays hidden.
        assertEquals(listOf("寒门状元"), titles(results(result, "寒门")))
        val status = result.findViewById<StatusLayout>(R.id.status_layout)
        assertTrue(!status.isShow)

        // A keyword with no match leaves the list empty and shows the status layout with 空空如也.
        assertEquals(0, results(result, "zzz").adapter!!.itemCount)
        assertTrue(status.isShow)
        assertTrue(AppFlow.texts(status).contains("空空如也"))
    }
}
