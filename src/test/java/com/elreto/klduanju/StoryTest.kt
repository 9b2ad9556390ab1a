/*
 * Drives the short-story features end to end under Robolectric: the reader opened from the 我的 tab
 * (banner, page turns, reward-ad unlock, middle-page ad and the shelf prompt on back), the
 * reader-config screen and the story API screen. Most tests start from AppFlow.toMain(). The
 * helpers views, tap and screen then read and click the live view tree by visible text, so each
 * assertion checks what a user would see. setRewardCodeId rewrites a private field of the SDK
 * config by reflection. It is called after the lock is reached, so only the later unlock request
 * sees the changed id.
 */
package com.elreto.klduanju

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.elreto.klduanju.AppFlow.idle
import com.elreto.klduanju.AppFlow.texts
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.story.StoryApiActivity
import com.elreto.klduanju.story.StoryBannerView
import com.elreto.klduanju.story.StoryHomeActivity
import com.elreto.klduanju.story.StoryMiddleAdPage
import com.elreto.klduanju.story.StoryReaderConfigActivity
import com.google.android.material.tabs.TabLayout
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoryTest {
    /**
     * Returns root and all its descendants in depth-first pre-order, each parent before its
     * children; a plain View yields only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun tap(root: View, text: String) {
        // Clicks the first shown TextView whose text starts with the given prefix, so labels that
        // carry a title or count after it still match. first throws NoSuchElementException when
        // nothing matches, which makes the test fail at the tap rather than at a later assertion.
        views(root).filterIsInstance<TextView>().first { it.isShown && it.text.startsWith(text) }.performClick()
        idle(500)
    }

    /**
     * Joins all texts under the decor view with newlines. The result is used both for contains
     * checks and as the assertion message, so a failure prints the whole screen.
     */
    private fun screen(a: Activity) = texts(a.window.decorView).joinToString("\n")

    /** From the start: 我的 → 短故事. */
    private fun storyHome(): StoryHomeActivity {
        val main = AppFlow.toMain()
        val tabs = main.findViewById<TabLayout>(R.id.main_tabs)
        // Index 4 is the 我的 tab named in the comment above; getTabAt returns null past the last
        // tab, and the !! turns that into a failure.
        tabs.getTabAt(4)!!.select()
        idle(500)
        main.findViewById<View>(R.id.myinfo_open_short_story).performClick()
        // The cast fails unless clicking the short-story entry started StoryHomeActivity.
        return AppFlow.follow(main) as StoryHomeActivity
    }

    /** The SDK settings' story reward ad code id, as a settings file could give it. */
    private fun setRewardCodeId(code: String) {
        val story = CsjSDKConfigManager.config.shortStory
        // isAccessible lifts the access check so the private field can be set; the field name must
        // match the config class exactly, or getDeclaredField throws NoSuchFieldException.
        story.javaClass.getDeclaredField("storyRewardedAdCodeId").apply { isAccessible = true }.set(story, code)
    }

    @Test
    fun storyHomeReadsUnlocksByRewardAdShowsAdsAndAsksAboutTheShelfOnBack() {
        val home = storyHome()
        val root = home.window.decorView
        assertTrue(screen(home), screen(home).contains("短故事 · 推荐"))
        tap(root, "《晚班公交》")
        // The bottom banner is in the reader, 50 dp high.
        val banner = views(root).filterIsInstance<StoryBannerView>().single()
        assertEquals(banner.realMeasureHeight, banner.layoutParams.height)
        assertTrue(texts(banner).contains("广告"))
        // Four page turns from the story's start reach chapter 3, which is shown with the lock
        // mark.
        repeat(4) { tap(root, "下一页") }
        assertTrue(screen(home), screen(home).contains("第3章") && screen(home).contains("🔒"))

        tap(root, "观看激励视频解锁本章")
        idle(1_000)
        // After the reward ad, chapter 3 is still on screen but without 🔒, so the unlock applied
        // to the chapter being read.
        assertTrue(screen(home), screen(home).contains("第3章") && !screen(home).contains("🔒"))
        // The fifth page turn shows the middle-page ad (interval 5 from the SDK settings).
        assertTrue(views(root).none { it is StoryMiddleAdPage })
        tap(root, "下一页")
        // single also requires that exactly one middle-page ad be attached, and the assertion
        // requires it to be visible.
        assertTrue(views(root).single { it is StoryMiddleAdPage }.isShown)

        home.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back from the reader raises an AlertDialog; the cast fails if the latest dialog is of
        // another type.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("要加入书架吗"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(500)
        tap(root, "书架")
        // The shelf tab lists the story marked 已在书架, which shows that the positive button added
        // it.
        assertTrue(screen(home), screen(home).contains("《晚班公交》") && screen(home).contains("已在书架"))
    }

    @Test
    fun aFailedRewardAdIsReportedSoTheChapterStaysLockedAndTheReaderGoesOn() {
        val home = storyHome()
        val root = home.window.decorView
        // Another story than the other tests read: the story SDK keeps its unlocks and shelf for the JVM.
        tap(root, "《第七层的钟》")
        repeat(4) { tap(root, "下一页") }
        // The code id is changed only now, after the four page turns, so the earlier reading is
        // unaffected.
        setRewardCodeId("")
        tap(root, "观看激励视频解锁本章")
        idle(1_000)
        // The chapter keeps its lock and the failure text appears on the same screen, so the
        // reader stays open.
        assertTrue(screen(home), screen(home).contains("🔒") && screen(home).contains("解锁失败"))
        // Cancel on back leaves the story off the shelf.
        home.onBackPressedDispatcher.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(500)
        tap(root, "书架")
        assertFalse(screen(home), screen(home).contains("《第七层的钟》"))
    }

    @Test
    fun readerConfigOpensTheReaderWithTheOptionsSetOnScreen() {
        AppFlow.toMain()
        val config = Robolectric.buildActivity(StoryReaderConfigActivity::class.java).setup().get()
        idle()
        // Book id 1002, all four switches on, spinner position 4 and text size 24 are the choices
        // the summary line asserted below must echo; position 4 appears as 翻页：上下滑动 and 24 as
        // 字号：24.
        config.findViewById<EditText>(R.id.item_et_book_id).setText("1002")
        for (id in listOf(R.id.item_btn_ad_mode, R.id.item_btn_use_custom_locker, R.id.item_btn_use_custom_dialog, R.id.item_btn_insert_locker)) {
            config.findViewById<SwitchButton>(id).isChecked = true
        }
        config.findViewById<Spinner>(R.id.item_sp_page_turn_mode).setSelection(4)
        config.findViewById<EditText>(R.id.item_et_default_para_text_size).setText("24")
        idle()
        config.findViewById<View>(R.id.btn_enter_reader).performClick()
        idle()
        // The reader is not launched automatically here: the intent the config screen started is
        // read back, and its component class is built with that same intent, so the reader
        // receives the config's extras.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // asSubclass fails unless the started class is a FragmentActivity.
        val reader = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(FragmentActivity::class.java), started).setup().get()
        idle(500)
        val text = screen(reader)
        assertTrue(text, text.contains("翻页：上下滑动  字号：24  解锁广告：自定义\n解锁视图：自定义  菜单：自定义  锁章拦截：开"))
        // The lock interceptor locks chapter 1 on entry; the custom locker's button runs the custom reward ad.
        assertTrue(text, text.contains("第七层的钟 · 第1章") && text.contains("🔒") && text.contains("本章需解锁后阅读"))
        tap(reader.window.decorView, "看视频解锁")
        idle(1_000)
        assertFalse(screen(reader), screen(reader).contains("🔒"))
        // The config activity's lockMap records chapter "1" as unlocked once the custom reward ad
        // has run.
        assertEquals(false, config.lockMap["1"])
    }

    @Test
    fun storyApiButtonsShowTheServiceJsonAndAnEmptyKeywordIsRefused() {
        AppFlow.toMain()
        val api = Robolectric.buildActivity(StoryApiActivity::class.java).setup().get()
        val info = api.findViewById<TextView>(R.id.tv_story_api_info)
        api.findViewById<View>(R.id.btn_story_api_search).performClick()
        // With no keyword the search is refused with a toast, and the info text stays empty.
        assertEquals("搜索关键词为空", ShadowToast.getTextOfLatestToast())
        assertEquals("", info.text.toString())

        api.findViewById<EditText>(R.id.et_story_api_query_cate).setText("都市")
        api.findViewById<View>(R.id.btn_story_api_query_cate).performClick()
        // A category name rather than a numeric id is rejected with the invalid-id toast.
        assertEquals("类目id无效", ShadowToast.getTextOfLatestToast())

        api.findViewById<EditText>(R.id.et_story_api_search_input).setText("公交")
        api.findViewById<View>(R.id.btn_story_api_search).performClick()
        idle()
        // The search for 公交 returns only the matching story.
        assertTrue(info.text.toString(), info.text.contains("晚班公交") && !info.text.contains("第七层的钟"))

        api.findViewById<EditText>(R.id.et_story_api_fav_yes).setText("1003")
        api.findViewById<View>(R.id.btn_story_api_fav_yes).performClick()
        idle()
        // Favouring story 1003 prints the bare result true; the favourites list then contains that
        // story's title.
        assertEquals("true", info.text.toString().trim())
        api.findViewById<View>(R.id.btn_story_api_fav_list).performClick()
        idle()
        assertTrue(info.text.toString(), info.text.contains("会写信的猫"))
    }
}
