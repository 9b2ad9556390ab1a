/*
 * Tests the feed fragment on MainActivity's first page through the SDK player's overlay: the shown
 * drama's title and like count, the like and favourite buttons, sharing to WeChat or the system
 * chooser, the info page and player it opens, and the coin timer. Before each test the Picasso
 * handler is set, the app is run to MainActivity and a recorder joins the event bus; after each
 * test the recorder leaves. Results are read from the screen, from the recorded like and favour
 * events, from intents the activity started and from the SDK's favourite list.
 */
package com.elreto.klduanju

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DramaFavorEvent
import com.elreto.klduanju.bus.event.DramaLikeEvent
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.drama.fragment.DramaInfoDetailFragment
import com.elreto.klduanju.main.DramaDrawFragment
import com.elreto.klduanju.task.WatchDuanjuManager
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DramaFeedTest {
    /**
     * Every bus event posted during a test, in order, for the like and favour checks.
     */
    private val events = mutableListOf<BusEvent>()
    private val recorder = IBusListener { events.add(it) }
    private lateinit var main: MainActivity
    private lateinit var feed: DramaDrawFragment

    @Before
    fun start() {
        // Must run before toMain, since Picasso keeps whichever singleton is set first.
        AppFlow.imageHost()
        main = AppFlow.toMain()
        feed = main.supportFragmentManager.fragments.first { it is DramaDrawFragment } as DramaDrawFragment
        // Added after toMain because freshProcess clears the bus's listeners; removed in stop so
        // later tests do not record into this list.
        Bus.getInstance().addListener(recorder)
    }

    @After
    fun stop() = Bus.getInstance().removeListener(recorder)

    private fun view(id: Int): View = feed.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** The SDK player's view showing [text]. */
    private fun playerView(text: String): View {
        // Matches the SDK's player fragment by simple class name and the shown TextView by exact
        // text; first throws if either is missing.
        val player = feed.childFragmentManager.fragments.first { it.javaClass.simpleName == "DJXPlayerFragment" }
        return AppFlow.views(player.requireView(), TextView::class.java).first { it.text == text }
    }

    private fun favourites(): List<Long> {
        // ids is read as soon as getFavorList returns, so an answer delivered later leaves the
        // list empty.
        var ids = emptyList<Long>()
        DJXSdk.service().getFavorList(1, 20, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) { ids = data!!.map { it.id } }
            override fun onError(error: DJXError) {}
        })
        return ids
    }

    @Test
    fun feedShowsTheSdkDramasAndLikeAndFavourChangeThem() {
        assertEquals("北境战神", text(R.id.djx_drama_title_hint))
        // 15.0万 is 150000 in units of ten thousand, the count the like events start from.
        assertEquals("15.0万", text(R.id.djx_home_draw_like_num))
        val like = view(R.id.drama_draw_frag_like_btn)
        like.performClick()
        like.performClick()
        // The first tap likes episode 1 of drama 1007 and raises 150000 to 150001; the second
        // unlikes it and goes back to 150000.
        assertEquals(listOf("1007/1 true 150001", "1007/1 false 150000"),
            events.filterIsInstance<DramaLikeEvent>().map { "${it.dramaId}/${it.dramaIndex} ${it.likeState} ${it.likeNum}" })

        view(R.id.djx_btn_draw_favor).performClick()
        assertEquals("已追剧", text(R.id.djx_tv_draw_favor))
        // Favouring puts 1007 in the SDK's favourite list, and the second tap takes it out again.
        assertEquals(listOf(1007L), favourites())
        view(R.id.djx_btn_draw_favor).performClick()
        assertEquals("追剧", text(R.id.djx_tv_draw_favor))
        assertEquals(emptyList<Long>(), favourites())
        assertEquals(listOf(true, false), events.filterIsInstance<DramaFavorEvent>().map { it.favorStatus })

        // Swipes on: the overlay follows the drama shown, with its title and like count.
        playerView("下一个").performClick()
        assertEquals("重回十八岁的她", text(R.id.djx_drama_title_hint))
        playerView("下一个").performClick()
        assertEquals("逆袭之王", text(R.id.djx_drama_title_hint))
        // 12.0万 is 120000 likes for the third drama of the feed.
        assertEquals("12.0万", text(R.id.djx_home_draw_like_num))
    }

    @Test
    fun shareSendsTheDramaLinkToWeChatOrAsAPosterWithQrCode() {
        // Taps [option] in the share dialog and returns the next started intent, or null after
        // idleUntil's five seconds.
        fun share(option: Int): Intent? {
            view(R.id.djx_draw_item_share_icon).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
            var started: Intent? = null
            System.gc() // Picasso holds its targets weakly
            AppFlow.idleUntil { shadowOf(main).nextStartedActivity?.also { started = it } != null }
            return started
        }
        // Scene 0 is a WeChat chat and 1 the timeline; the request is rebuilt from the intent's
        // extras and must link to drama 1007.
        for ((option, scene) in listOf(R.id.share_to_wechat_friend to 0, R.id.share_to_wechat_timeline to 1)) {
            val toWeChat = share(option)!!
            assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
            val req = SendMessageToWX.Req(toWeChat.extras)
            assertEquals(scene, req.scene)
            assertEquals("好剧推荐：北境战神", req.message.title)
            assertTrue((req.message.mediaObject as WXWebpageObject).webpageUrl.contains("drama.php?drama_id=1007&"))
        }
        // A WeChat share also leaves the preset text on the clipboard: the prefix, the share
        // title, then a new line.
        val clip = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("预设文案：好剧推荐：北境战神\n镇守北境"))

        val chooser = share(R.id.share_to_system_share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // System share wraps the poster intent in a chooser; its text holds the drama link and its
        // stream names a non-empty file in the external files directory.
        val poster = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(poster.getStringExtra(Intent.EXTRA_TEXT)!!.contains("drama.php?drama_id=1007&"))
        val image = poster.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(File(main.getExternalFilesDir(null), image.lastPathSegment!!).length() > 0)
    }

    @Test
    fun overlayOpensTheInfoPageAndThePlayerWhichGoesOnAtTheEndOfAnEpisode() {
        view(R.id.djx_drama_title_hint).performClick()
        AppFlow.idle()
        // Tapping the title puts DramaInfoDetailFragment in djx_top_fl_container, and back removes
        // it again.
        val info = main.supportFragmentManager.findFragmentById(R.id.djx_top_fl_container)
        assertTrue(info is DramaInfoDetailFragment && "北境战神" in AppFlow.texts(info.requireView()))
        main.onBackPressed()
        AppFlow.idle()
        assertNull(main.supportFragmentManager.findFragmentById(R.id.djx_top_fl_container))

        // Ten seconds of play before entering reach the player as key_drama_play_duration 10000
        // ms, on episode 1.
        AppFlow.idle(10000)
        view(R.id.djx_drama_enter_btn).performClick()
        val enter = shadowOf(main).nextStartedActivity
        assertEquals(DramaCustomDetailActivity::class.java.name, enter.component!!.className)
        assertEquals(10000L, enter.getLongExtra("key_drama_play_duration", -1))
        assertEquals("1007/1", DramaCustomDetailActivity.outerDrama!!.let { "${it.id}/${it.index}" })

        // Episode 1 lasts 85 s: at its end the player opens at episode 2.
        AppFlow.idle(75000)
        // Episode 1's 85 s minus the 10 s already played is the 75 s idled, after which a new
        // player start is for episode 2.
        assertEquals(DramaCustomDetailActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("1007/2", DramaCustomDetailActivity.outerDrama!!.let { "${it.id}/${it.index}" })
    }

    @Test
    fun coinTimerCountsOnlyWhileAVideoPlaysOnScreen() {
        // Returns how far WatchDuanjuManager's watched time moves over [ms]; 5000 ms of playing
        // adds 5.
        fun counted(ms: Long): Int {
            val before = WatchDuanjuManager.getWatchedTime()
            AppFlow.idle(ms)
            return WatchDuanjuManager.getWatchedTime() - before
        }
        assertEquals(5, counted(5000))
        val screen = playerView("北境战神").parent as View
        screen.performClick() // pause
        assertEquals(0, counted(5000))
        screen.performClick() // play on
        assertEquals(5, counted(5000))
        // Tab 1 takes the feed off screen, so its playback stops counting too.
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)!!.view.performClick()
        assertEquals(0, counted(5000))
    }
}
