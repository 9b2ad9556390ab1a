/*
 * Launches the app with a playdrama deep link whose param is JSON, accepts the privacy dialog and
 * follows SplashActivity to MainActivity. A numeric dramaId then opens the player on that drama; a
 * missing or non-numeric one starts nothing and leaves main_pager on page 0.
 */
package com.elreto.klduanju

import com.elreto.klduanju.drama.DramaCustomDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * Returns the splash after consent and a one-second idle; each test follows it to
     * MainActivity.
     */
    private fun open(param: String): android.app.Activity {
        val splash = AppFlow.launch("klduanju://open?action=playdrama&param=$param")
        AppFlow.answerPrivacy(true)
        AppFlow.idle(1000)
        return splash
    }

    @Test
    fun playdramaOpensThePlayerOnThatDrama() {
        // The string 1001 must reach the player as the Long 1001.
        val main = AppFlow.follow(open("""{"dramaId":"1001","channelCode":"c1"}""")) as MainActivity
        val player = AppFlow.follow(main) as DramaCustomDetailActivity
        assertEquals(1001L, DramaCustomDetailActivity.outerDrama!!.id)
        assertTrue(AppFlow.texts(player.window.decorView).contains("重回十八岁的她"))
    }

    @Test
    fun aParamWithoutDramaIdStaysOnTheFeed() {
        val main = AppFlow.follow(open("""{"channelCode":"c1"}""")) as MainActivity
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(0, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.main_pager).currentItem)
    }

    @Test
    fun aDramaIdThatIsNoNumberStaysOnTheFeed() {
        val main = AppFlow.follow(open("""{"dramaId":"x1","channelCode":"c1"}""")) as MainActivity
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(0, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.main_pager).currentItem)
    }
}
