/*
 * Robolectric tests that click through the WeChat send, share, user-info and video screens, then
 * check what the Tencent opensdk handed to WeChat. sentToWeChat empties the shadow application's
 * queue of started activities and keeps the extras of the last one aimed at the com.tencent.mm
 * package, so each call also clears that queue; tests call it once at the start to drop earlier
 * intents. message rebuilds a SendMessageToWX.Req from those extras for the asserts. tap clicks a
 * view, can pick an entry of the latest list dialog, and idles the app after each step.
 */
package com.elreto.klduanju

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.elreto.klduanju.task.SignInDialogFragment
import com.elreto.klduanju.uikit.CircleProgressBar
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.wxapi.SendToWXActivity
import com.elreto.klduanju.wxapi.ShareToWXActivity
import com.elreto.klduanju.wxapi.UserInfoActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WeChatScreensTest {
    /**
     * A getter, so the application is looked up again on each use rather than held in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The request the opensdk handed WeChat last (without WeChat installed it still sends it as an intent to WeChat's entry activity), or null. */
    private fun sentToWeChat(): Bundle? {
        var last: Bundle? = null
        // Loops until nextStartedActivity gives null, so a later WeChat intent replaces an earlier
        // one and intents for other packages are thrown away.
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return last
            if (next.component?.packageName == "com.tencent.mm") last = next.extras
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready to
     * click.
     */
    private fun <T : android.app.Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()

    private fun tap(screen: android.app.Activity, id: Int, item: Int? = null) {
        screen.findViewById<View>(id).performClick()
        AppFlow.idle()
        // item is a position, counted from 0, in the list of the dialog the click opened; the
        // second idle lets the chosen entry's work run before the test reads the result.
        item?.let { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(it); AppFlow.idle() }
    }

    /**
     * b!! makes a step that sent nothing fail here with a NullPointerException rather than at an
     * assert.
     */
    private fun message(b: Bundle?) = SendMessageToWX.Req().apply { fromBundle(b!!) }

    @Test
    fun sendScreenSendsEachRequestToTheChosenScene() {
        AppFlow.toMain()
        // Drops intents started before this screen, so only requests from the taps below are read.
        sentToWeChat()
        val send = open(SendToWXActivity::class.java)
        // The chosen scene holds for later sends on this screen: timeline applies to the text, and
        // the favourite choice below covers both the video and the web page.
        tap(send, R.id.target_scene_timeline)
        tap(send, R.id.send_text)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.idle()
        val text = message(sentToWeChat())
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, text.scene)
        assertEquals("分享快乐短剧到微信", (text.message.mediaObject as WXTextObject).text)

        tap(send, R.id.target_scene_favorite)
        tap(send, R.id.send_video, 1)
        val video = message(sentToWeChat())
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, video.scene)
        assertTrue((video.message.mediaObject as WXVideoObject).videoLowBandUrl.startsWith("https://www.bilibili.com/video/"))

        tap(send, R.id.send_webpage, 0)
        var page: Bundle? = null
        // The web-page request can come late, so the check is polled; sentToWeChat empties the
        // queue when it finds the request, so the bundle is kept in page at that moment instead of
        // asked for again.
        assertTrue(AppFlow.idleUntil(15000) { sentToWeChat()?.also { page = it } != null })
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, message(page).scene)
        assertEquals("TestWebPage Title", message(page).message.title)
        assertTrue((message(page).message.mediaObject as WXWebpageObject).webpageUrl.startsWith("https://www.bilibili.com/video/"))

        tap(send, R.id.get_token)
        val auth = SendAuth.Req().apply { fromBundle(sentToWeChat()!!) }
        // The four scopes arrive as one comma-separated string.
        assertEquals("snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact", auth.scope)

        tap(send, R.id.unregister)
        // Unregistering goes out as a broadcast, not an activity start, so the last broadcast
        // intent is checked.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_UNREGISTER", shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun imageIsSentOnlyOnceItsFileExists() {
        AppFlow.toMain()
        sentToWeChat()
        val send = open(SendToWXActivity::class.java)
        tap(send, R.id.send_img, 0)
        // With no file at DCIM/test.png under external storage, the screen only toasts and sends
        // nothing.
        assertEquals("图片文件不存在", ShadowToast.getTextOfLatestToast())
        assertNull(sentToWeChat())
        // Even with its leading slash, the path becomes a child of the storage directory; mkdirs
        // creates DCIM first so the stream can open.
        val file = File(Environment.getExternalStorageDirectory(), "/DCIM/test.png").apply { parentFile!!.mkdirs() }
        // Writes a real 300 by 200 PNG at that path, so the second tap finds a file and the
        // request carries image and thumbnail bytes.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap(send, R.id.send_img, 0)
        val image = message(sentToWeChat())
        // No scene was tapped on this fresh screen, so the request goes to the chat scene.
        assertEquals(SendMessageToWX.Req.WXSceneSession, image.scene)
        assertTrue(image.message.mediaObject is WXImageObject)
        assertTrue(image.message.thumbData.isNotEmpty())
    }

    @Test
    fun userInfoShowsTheWeChatAccountOfTheTokenWeChatGave() {
        AppFlow.toMain()
        // The controller is kept because the token is later handed to this same activity through
        // newIntent.
        val controller = Robolectric.buildActivity(SendToWXActivity::class.java, Intent(app, SendToWXActivity::class.java)).setup()
        val send = controller.get()
        tap(send, R.id.get_info)
        assertEquals("请先获取code", ShadowToast.getTextOfLatestToast())
        // Without a code the screen toasts and also starts TaskCenterActivity, which is read from
        // the activity's own queue.
        assertEquals(TaskCenterActivity::class.java.name, shadowOf(send).nextStartedActivity.component!!.className)

        // Delivers a WeChat login reply with a code and errCode 0, which the opensdk treats as
        // success.
        AppFlow.weChatAnswers(SendAuth.Resp().apply { code = "wx-code-userinfo"; errCode = 0 })
        // The token info is not there at once, so the test idles until DiscuzAPI returns it.
        assertTrue(AppFlow.idleUntil { DiscuzAPI.getWechatTokenInfo() != null })
        val token = DiscuzAPI.getWechatTokenInfo()!!
        // The token fields go back to the screen as extras of a get_wechat_token_info intent; the
        // next line checks that the screen stored openid.
        controller.newIntent(Intent(app, SendToWXActivity::class.java).putExtra("msgtype", "get_wechat_token_info")
            .putExtra("openId", token.openid).putExtra("unionId", token.unionid).putExtra("accessToken", token.accessToken)
            .putExtra("refreshToken", token.refreshToken).putExtra("scope", token.scope).putExtra("expires_in", token.expiresIn))
        assertEquals(token.openid, SecurePreferences.getToken("openid"))
        tap(send, R.id.get_info)
        val info = AppFlow.follow(send) as UserInfoActivity
        val name = DiscuzAPI.getElretoUserInfo()!!.username
        // Passes once the user-info screen's view tree shows the getElretoUserInfo user name; the
        // next line requires that name to equal the WeChat nickname.
        assertTrue(AppFlow.idleUntil { AppFlow.texts(info.window.decorView).contains(name) })
        assertEquals(name, DiscuzAPI.getWechatUserInfo()!!.nickname)
    }

    @Test
    fun shareScreenSendsVideoAndPageToTheChosenScene() {
        AppFlow.toMain()
        sentToWeChat()
        val share = open(ShareToWXActivity::class.java)
        tap(share, R.id.target_scene_timeline)
        // Unlike on the send screen, these buttons send at once, without a list dialog.
        tap(share, R.id.send_video)
        val video = message(sentToWeChat())
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, video.scene)
        assertEquals("Video Title", video.message.title)
        tap(share, R.id.target_scene_session)
        tap(share, R.id.send_webpage)
        var page: Bundle? = null
        // The mediaObject check skips any other request found first, and && keeps message(page)
        // from running while page is still null.
        assertTrue(AppFlow.idleUntil(15000) { sentToWeChat()?.also { page = it } != null && message(page).message.mediaObject is WXWebpageObject })
        assertEquals(SendMessageToWX.Req.WXSceneSession, message(page).scene)

        // A page handed over by intent goes to the scene it names, with the default thumbnail when it names none.
        Robolectric.buildActivity(ShareToWXActivity::class.java, Intent(app, ShareToWXActivity::class.java)).setup()
            .newIntent(Intent().putExtra("msgtype", "share_webpage_to_wx").putExtra("wechat_share_url", "https://www.klduanju.com/t/109")
                .putExtra("wechat_share_description", "都市").putExtra("wechat_share_target_scene", SendMessageToWX.Req.WXSceneTimeline))
        AppFlow.idle()
        val handed = message(sentToWeChat()).apply { assertTrue(message.thumbData.isNotEmpty()) }
        assertEquals(listOf(SendMessageToWX.Req.WXSceneTimeline, "都市"), listOf(handed.scene, handed.message.description))
    }

    @Test
    fun videoScreenCountsDownToTheRewardAndOpensSignInForItsReminder() {
        AppFlow.toMain()
        val send = open(SendToWXActivity::class.java)
        tap(send, R.id.send_music, 1)
        // Item 1 of the music choice schedules an alarm; peekNextScheduledAlarm reads it without
        // removing it.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()
        val at = Calendar.getInstance().apply { timeInMillis = alarm!!.triggerAtTime }
        // Calendar.getInstance uses the default time zone, so the reminder is checked as 8:25
        // local time.
        assertEquals(listOf(8, 25), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        tap(send, R.id.send_music, 0)
        // Item 0 starts VideoActivity; the started intent goes to a new controller so the test can
        // drive that screen.
        val controller = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(send).nextStartedActivity).setup()
        val video = controller.get()
        val ring = video.findViewById<CircleProgressBar>(R.id.circle_progress_bar)
        // progress is private, so reflection reads it for the asserts below.
        val progress = CircleProgressBar::class.java.getDeclaredField("progress").apply { isAccessible = true }
        AppFlow.idle(75_000)
        // After idle(75_000) the ring stands at about 15, give or take 1, and no dialog showing
        // Reward is open yet.
        assertEquals(15f, progress.getFloat(ring), 1f)
        assertTrue(ShadowDialog.getLatestDialog()?.let { AppFlow.texts(it.window!!.decorView).contains("Reward") } != true)
        // The two idles add up to 605 000, just past the 10 minutes the reward text names; by then
        // the dialog must be showing and the ring must read exactly 60.
        AppFlow.idle(530_000)
        val reward = ShadowDialog.getLatestDialog()
        assertTrue(reward.isShowing && AppFlow.texts(reward.window!!.decorView).containsAll(listOf("Reward", "You've watched for 10 minutes! Here's your reward: 100 coins.")))
        assertEquals(60f, progress.getFloat(ring), 0f)

        // A signin_reminder_notification intent to the running screen must show the sign-in dialog
        // under the tag SignInDialogFragment.
        controller.newIntent(Intent(app, VideoActivity::class.java).putExtra("msgtype", "signin_reminder_notification"))
        AppFlow.idle()
        assertTrue(video.supportFragmentManager.findFragmentByTag("SignInDialogFragment") is SignInDialogFragment)
    }
}
