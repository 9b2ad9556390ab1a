/*
 * Robolectric tests for the forum screens. They cover the discover categories, thread lists with
 * refresh and load-more, the user's following lists, the message pages, and a thread's web page
 * with its JavaScript bridge. The app reads its server from the klduanju.server system property.
 * It normally points at AppFlow.server, and whileServerIsDown briefly swaps it for a closed local
 * port to exercise failure paths. Fragments are shown in a bare AppCompatActivity by host(), or in
 * MainActivity's top container for thread pages. Network answers are asynchronous, so most checks
 * wait with AppFlow.idleUntil on a condition rather than a fixed delay.
 */
package com.elreto.klduanju

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.ForumFavorEvent
import com.elreto.klduanju.forum.fragment.ForumMessageFragment
import com.elreto.klduanju.forum.fragment.ForumThreadListFragment
import com.elreto.klduanju.main.BusinessRecommendFragment
import com.elreto.klduanju.main.ForumDiscoverFragment
import com.elreto.klduanju.main.ForumFollowingFragment
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.DjxLoginDialog
import com.elreto.klduanju.views.ShareCustomDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

/**
 * LoadedWebView is installed as a shadow for every test in this class; the tests read loaded URLs,
 * the WebViewClient and the JavaScript interfaces back through shadowOf on each page's WebView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebView::class])
class ForumTest {
    /** Shows [fragment] in a plain host activity, as a screen that embeds it would. */
    private fun host(fragment: Fragment): Fragment {
        // setup() brings the activity to resumed, and commitNow adds the fragment at once, so its
        // view exists when this returns.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        AppFlow.idle()
        return fragment
    }

    /**
     * Returns the tab texts of the TabLayout with the given id, in tab order.
     */
    private fun tabs(f: Fragment, id: Int) = f.requireView().findViewById<TabLayout>(id).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /**
     * Keeps only the thread list pages among the child fragments, in the child manager's order.
     */
    private fun lists(f: Fragment) = f.childFragmentManager.fragments.filterIsInstance<ForumThreadListFragment>()

    private fun grid(list: Fragment) = list.requireView().findViewById<RecyclerView>(R.id.forum_thread_item_list_recyclerview)

    private fun refresh(list: Fragment) = list.requireView().findViewById<SmartRefreshLayout>(R.id.forum_thread_item_list_refresh)

    /** Runs [block] with the app pointed at a closed local port, then at the stub server again. */
    private fun whileServerIsDown(block: () -> Unit) {
        // ServerSocket(0) binds a free port, and use closes it once the number is read, so the URL
        // names a loopback port with no listener and requests fail to connect.
        System.setProperty("klduanju.server", ServerSocket(0).use { "http://" + InetAddress.getLoopbackAddress().hostAddress + ":" + it.localPort + "/" })
        try {
            block()
        } finally {
            // Restored in finally, so a failing block still leaves later steps and tests on the
            // stub server.
            System.setProperty("klduanju.server", AppFlow.server)
        }
    }

    /** The app's login call (user_login) with the account's info stored as the WeChat login stores it. */
    private fun loginAs(name: String, password: String) {
        // Set by the callback, and idleUntil waits on it, because the login answer arrives
        // asynchronously.
        var done = false
        DiscuzAPI.login(name, password, object : DiscuzAPI.Callback {
            override fun onSuccess(result: String) {
                // Takes the string field elreto_userinfo from the JSON reply and stores it through
                // saveElretoUserInfo.
                DiscuzAPI.saveElretoUserInfo(JsonParser.parseString(result).asJsonObject["elreto_userinfo"].asString)
                done = true
            }
            // A failed login throws at once with the server's message, failing the test.
            override fun onFailure(error: String) = error(error)
        })
        assertTrue(AppFlow.idleUntil { done })
    }

    @Test
    fun discoverShowsTheServersCategoriesWithRefreshAndLoadMore() {
        AppFlow.toMain()
        val discover = host(ForumDiscoverFragment())
        // Waits until both list pages exist and the 都市 list (index 1) has items, so the category
        // tabs have come from the server.
        assertTrue(AppFlow.idleUntil { lists(discover).size == 2 && grid(lists(discover)[1]).adapter!!.itemCount > 0 })
        assertEquals(listOf("推荐", "都市", "古装", "甜宠", "悬疑"), tabs(discover, R.id.forum_discovery_tabLayout))
        val all = lists(discover)[0]
        // The first page holds 10 threads; load-more adds 2, for 12.
        assertTrue(AppFlow.idleUntil { grid(all).adapter!!.itemCount == 10 })
        refresh(all).autoLoadMore()
        assertTrue(AppFlow.idleUntil { grid(all).adapter!!.itemCount == 12 && refresh(all).state == RefreshState.None })
        // Refresh replaces rather than appends, going back to 10; state None means the layout has
        // finished refreshing.
        refresh(all).autoRefresh()
        assertTrue(AppFlow.idleUntil { grid(all).adapter!!.itemCount == 10 && refresh(all).state == RefreshState.None })
        val city = grid(lists(discover)[1])
        // The 都市 grid shows its three threads in server order.
        assertEquals(listOf("都市情感短剧：越看越上头", "职场都市剧：打工人必看", "都市逆袭短剧合集"),
            (0 until city.childCount).map { city.getChildAt(it).findViewById<TextView>(R.id.forum_thread_item_title_custom).text.toString() })
    }

    @Test
    fun withTheServerDownTheLastCategoriesShowAndListsStopRefreshing() {
        AppFlow.toMain()
        // First comes a load with the server up, retried until a host shows its lists within 3000
        // ms, so categories are on record before the server goes down.
        assertTrue(AppFlow.idleUntil { host(ForumDiscoverFragment()).let { f -> AppFlow.idleUntil(3000) { lists(f).isNotEmpty() } } })
        whileServerIsDown {
            val discover = host(ForumDiscoverFragment())
            assertTrue(AppFlow.idleUntil { lists(discover).isNotEmpty() })
            // With the server unreachable, the failure toast shows, yet the same five tabs as the
            // earlier load still appear.
            assertEquals("查询分类失败", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("推荐", "都市", "古装", "甜宠", "悬疑"), tabs(discover, R.id.forum_discovery_tabLayout))
            val all = lists(discover)[0]
            refresh(all).autoRefresh()
            // A refresh that cannot reach the server still ends (state None) and leaves the grid
            // empty.
            assertTrue(AppFlow.idleUntil { refresh(all).state == RefreshState.None })
            assertEquals(0, grid(all).adapter!!.itemCount)
        }
    }

    @Test
    fun aListAsksAgainForAFailedPageAndStartsFromPageOneOnANewViewOrAForcedReload() {
        AppFlow.toMain()
        loginAs("小鹿追剧", "deer2024")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val fragments = host.get().supportFragmentManager
        val list = ForumThreadListFragment.newInstance("推荐", "0", true)
        fragments.beginTransaction().add(android.R.id.content, list).commitNow()
        assertTrue(AppFlow.idleUntil { grid(list).adapter!!.itemCount == 10 })
        whileServerIsDown {
            refresh(list).autoLoadMore()
            // The failed load-more still returns the layout to None, with the earlier 10 threads
            // kept.
            assertTrue(AppFlow.idleUntil { refresh(list).state == RefreshState.None })
        }
        // Once the server is back, load-more reaches 12, the same total as a first successful
        // load-more, so the failed page is asked for again rather than skipped.
        refresh(list).autoLoadMore()
        assertTrue(AppFlow.idleUntil { grid(list).adapter!!.itemCount == 12 && refresh(list).state == RefreshState.None })
        // Pausing and resuming the host forces a reload from page one, dropping back to 10.
        host.pause().resume()
        assertTrue(AppFlow.idleUntil { grid(list).adapter!!.itemCount == 10 })
        // Detach and attach rebuild the fragment's view; the adapter can be null until the new
        // view loads, hence the safe call.
        fragments.beginTransaction().detach(list).commitNow()
        fragments.beginTransaction().attach(list).commitNow()
        assertTrue(AppFlow.idleUntil { grid(list).adapter?.itemCount == 10 })

        // The favourites' answer lands after their list has gone.
        val favourites = ForumThreadListFragment.newInstance("我的收藏")
        fragments.beginTransaction().add(android.R.id.content, favourites).commitNow()
        fragments.beginTransaction().remove(favourites).commitNow()
        val calls = DiscuzAPI.getCurrOkHttpClient().dispatcher
        assertTrue(AppFlow.idleUntil { calls.runningCallsCount() + calls.queuedCallsCount() == 0 })
        AppFlow.idle()
    }

    @Test
    fun followingShowsTheUsersListsAndOpensOnFavouritesOnceThereAreSome() {
        AppFlow.toMain()
        loginAs("小鹿追剧", "deer2024")
        val following = host(ForumFollowingFragment())
        assertEquals(listOf("我发布的", "我的收藏", "最近回复"), tabs(following, R.id.forum_following_tabLayout))
        // After the last tab is selected, the wait requires all three list pages to exist with
        // items in each.
        following.requireView().findViewById<TabLayout>(R.id.forum_following_tabLayout).getTabAt(2)!!.select()
        assertTrue(AppFlow.idleUntil { lists(following).size == 3 && lists(following).all { grid(it).adapter!!.itemCount > 0 } })
        // Only texts containing "·" are the rows' action lines; they are split out by page in
        // child-fragment order: posted, favourites, replies.
        val (mine, favourites, replies) = lists(following).map { l -> AppFlow.texts(l.requireView()).filter { "·" in it } }
        assertEquals(listOf("发布 · 都市情感题材的高分短剧", "发布 · 逐集分析悬疑短剧中的伏笔", "发布 · 甜到齁的短剧片单，每周更新", "发布 · 宫斗短剧推荐与讨论，欢迎补充"), mine)
        assertEquals(3, favourites.size)
        assertTrue(favourites.all { it.startsWith("收藏 · ") })
        assertEquals(5, replies.size)
        // A freshly shown following screen opens on 我的收藏 (tab 1) now that the user has favourites.
        assertEquals(1, host(ForumFollowingFragment()).requireView().findViewById<TabLayout>(R.id.forum_following_tabLayout).selectedTabPosition)
    }

    @Test
    fun messagesShowNoticesAndMessagesAndTheSendPage() {
        AppFlow.toMain()
        val messages = host(ForumMessageFragment())
        val pages = messages.childFragmentManager.fragments.filterIsInstance<BusinessRecommendFragment>()
        assertEquals(listOf("系统通知", "我的消息"), tabs(messages, R.id.forum_message_tabLayout))
        // Each message tab's WebView has loaded its own page; the send button switches to the
        // second tab and loads the compose page there.
        assertEquals(listOf("https://www.shortplay-forum.example/home.php?mod=space&do=notice&mobile=2",
            "https://www.shortplay-forum.example/home.php?mod=space&do=pm&mobile=2"), pages.map { shadowOf(it.webView).lastLoadedUrl })
        messages.requireView().findViewById<View>(R.id.btn_send_forum_message).performClick()
        AppFlow.idle()
        assertEquals(1, messages.requireView().findViewById<TabLayout>(R.id.forum_message_tabLayout).selectedTabPosition)
        assertEquals("https://www.shortplay-forum.example/home.php?mod=spacecp&ac=pm&mobile=2", shadowOf(pages[1].webView).lastLoadedUrl)
    }

    /** A 都市 grid in MainActivity's top container, as the app shows thread lists; taps the first card. */
    private fun threadPage(main: MainActivity): BusinessRecommendFragment {
        // Shown in MainActivity's top container so that tapping a card opens the thread page
        // there; single() fails unless exactly one page opened.
        val list = ForumThreadListFragment.newInstance("都市", "1", false)
        main.supportFragmentManager.beginTransaction().add(R.id.djx_top_fl_container, list).commitNow()
        assertTrue(AppFlow.idleUntil { grid(list).childCount == 3 })
        grid(list).getChildAt(0).performClick()
        AppFlow.idle()
        return main.supportFragmentManager.fragments.filterIsInstance<BusinessRecommendFragment>().single()
    }

    /**
     * Fetches the object registered under ElretoAndroid so tests can call its methods directly, as
     * the page's script would.
     */
    private fun bridge(page: BusinessRecommendFragment) =
        shadowOf(page.webView).getJavascriptInterface("ElretoAndroid") as BusinessRecommendFragment.CommonWebAppInterface

    @Test
    fun threadCardOpensTheThreadPageWhereAnAttachmentUnlocksByPayOrByRewardVideo() {
        val main = AppFlow.toMain()
        loginAs("小鹿追剧", "deer2024")
        val page = threadPage(main)
        assertEquals("https://www.klduanju.com/forum.php?mod=viewthread&tid=109", shadowOf(page.webView).lastLoadedUrl)
        // Links to the forum's own host stay in the page; another site's goes to the browser, away from the bridge.
        val link = { url: String -> shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }) }
        assertTrue(link("https://www.klduanju.com/forum.php?mod=viewthread&tid=110"))
        assertTrue(link("https://elsewhere.example/"))
        assertEquals("https://www.klduanju.com/forum.php?mod=viewthread&tid=110", shadowOf(page.webView).lastLoadedUrl)
        assertEquals("https://elsewhere.example/", shadowOf(main).nextStartedActivity.dataString)
        // The task's pay URL is percent-encoded; the dialog's cancel button (付费解锁) loads it
        // decoded in the page.
        val unlock = """{"unlock_uid":2,"unlock_task_id":7,"unlock_task_type":"unlock_attachment","attach_aid":33,"attach_tid":109,"attach_pay_url":"https%3A%2F%2Fwww.klduanju.com%2Fpay.php%3Faid%3D33"}"""
        bridge(page).showUnlockConfirmDialog(unlock)
        AppFlow.idle()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals(listOf("解锁附件", "可付费解锁，或看一段广告视频免费解锁", "付费解锁", "看广告解锁"), AppFlow.texts(dialog.window!!.decorView))
        dialog.findViewById<View>(R.id.dialogCustomCancel).performClick()
        AppFlow.idle()
        assertEquals("https://www.klduanju.com/pay.php?aid=33", shadowOf(page.webView).lastLoadedUrl)
        bridge(page).showUnlockConfirmDialog(unlock)
        AppFlow.idle()
        dialog = ShadowDialog.getLatestDialog()
        // The ensure button (看广告解锁) starts RewardVideoActivity, passing the task id, the task type
        // and the whole task JSON, whose attach_aid is 33.
        dialog.findViewById<View>(R.id.dialogCustomEnsure).performClick()
        val video = shadowOf(main).peekNextStartedActivity()
        assertEquals(RewardVideoActivity::class.java.name, video.component!!.className)
        assertEquals(7, video.getIntExtra("reward_video_related_task_id", 0))
        assertEquals("unlock_attachment", video.getStringExtra("reward_video_related_task_type"))
        assertEquals(33, JsonParser.parseString(video.getStringExtra("extra_task_info")).asJsonObject["attach_aid"].asInt)
        // After AppFlow.follow, the wait allows up to 15000 ms for the page to receive a task
        // event; that event must carry relatedTaskId 7.
        AppFlow.follow(main)
        assertTrue(AppFlow.idleUntil(15000) { AppFlow.lastTaskEvent(page.webView) != null })
        assertEquals(7, AppFlow.lastTaskEvent(page.webView)!!["relatedTaskId"].asInt)
    }

    @Test
    fun threadPageBridgeSendsFavouritesAsksForLoginSharesAndGoesBack() {
        val main = AppFlow.toMain()
        val page = threadPage(main)
        val events = mutableListOf<ForumFavorEvent>()
        // The listener gathers every ForumFavorEvent posted on the bus, so the bridge call can be
        // checked field by field.
        Bus.getInstance().addListener(IBusListener { if (it is ForumFavorEvent) events += it })
        bridge(page).sendBusEvent("ForumFavorEvent", """{"type":"add","uid":2,"favId":109,"extraInfo":"tid"}""")
        AppFlow.idle()
        // The JSON's type, uid, favId and extraInfo become favorType, favorUid, favId and
        // favorItemInfo.
        assertEquals(listOf("add 2 109 tid"), events.map { "${it.favorType} ${it.favorUid} ${it.favId} ${it.favorItemInfo}" })

        // A login request shows DjxLoginDialog and stores the raw JSON under js_wxlogin_request,
        // unchanged.
        bridge(page).requestElretoLogin("""{"from":"thread"}""")
        AppFlow.idle()
        assertTrue(ShadowDialog.getLatestDialog() is DjxLoginDialog)
        assertEquals("""{"from":"thread"}""", SecurePreferences.getString("js_wxlogin_request", null))
        ShadowDialog.getLatestDialog().dismiss()

        val app = RuntimeEnvironment.getApplication()
        // With is_timeline true, the share goes to the timeline scene; the started activity's
        // extras are read back into a SendMessageToWX.Req.
        bridge(page).shareWebPageToWX("""{"web_url":"https://www.klduanju.com/t/109","title":"都市","thumb_url":"${AppFlow.server}none.png","is_timeline":true}""")
        var req = SendMessageToWX.Req().apply { fromBundle(shadowOf(app).nextStartedActivity.extras) }
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("https://www.klduanju.com/t/109", (req.message.mediaObject as WXWebpageObject).webpageUrl)

        // shareWebPageToAny first shows ShareCustomDialog; choosing a friend sends to the session
        // scene. Only the URL's start is checked, since the sent URL may carry more after it.
        bridge(page).shareWebPageToAny("""{"web_url":"https://www.klduanju.com/t/109","title":"都市","thumb_url":"${AppFlow.server}none.png"}""")
        AppFlow.idle()
        val share = ShadowDialog.getLatestDialog() as ShareCustomDialog
        share.findViewById<View>(R.id.share_to_wechat_friend).performClick()
        AppFlow.idle()
        req = SendMessageToWX.Req().apply { fromBundle(shadowOf(app).nextStartedActivity.extras) }
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertTrue((req.message.mediaObject as WXWebpageObject).webpageUrl.startsWith("https://www.klduanju.com/t/109"))

        // Going back removes the thread page and leaves the list that opened it.
        bridge(page).webviewGoBack("{}")
        AppFlow.idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is BusinessRecommendFragment })
        assertTrue(main.supportFragmentManager.fragments.any { it is ForumThreadListFragment })
    }
}
