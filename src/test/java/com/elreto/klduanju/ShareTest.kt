/*
 * Checks how the 我的 page shares a stored user's invite, with uid 1 and code ADM001. It covers the
 * QR image prepared after login, the share dialog's save, copy and share buttons, and a share call
 * from the task centre's WebView bridge. Each test starts with openMyInfo, which sets main. WeChat
 * requests are recovered from the intent sent to the WeChat package and rebuilt as
 * SendMessageToWX.Req. Replies are fed back through AppFlow.weChatAnswers to check the toast. QR
 * content is checked by decoding the image with ZXing.
 */
package com.elreto.klduanju

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.elreto.klduanju.main.MyInfoFragment
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.ShareAppDialog
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    /** From the start to 我的 with admin (uid 1, invite code ADM001) stored by a former session. */
    private fun openMyInfo(): View {
        AppFlow.imageHost()
        AppFlow.freshProcess()
        SecurePreferences.init(app)
        // uid 1 and ADM001 reappear below in the QR file name, the invite links and the copied
        // text.
        DiscuzAPI.saveElretoUserInfo("""{"uid":1,"username":"admin","avatar_url":"https://www.forum-host.example/uc_server/avatar.php?uid=1","excredit_coin_count":5000,"excredit_cash_count":1234,"invite_code":"ADM001"}""")
        main = AppFlow.toMain()
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(4)!!.select()
        AppFlow.idle(500)
        return main.supportFragmentManager.fragments.first { it is MyInfoFragment }.requireView()
    }

    /**
     * Copies the bitmap into an ARGB int array, with row stride equal to the width, and lets ZXing
     * binarise and decode it. decode throws when no QR code is found, failing the test.
     */
    private fun qrText(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /**
     * Polls started activities, keeping each in sent, until one targets the WeChat package.
     * Intents for other packages popped on the way are dropped. The request is rebuilt from that
     * intent's extras.
     */
    private fun weChatRequest(): SendMessageToWX.Req {
        var sent: Intent? = null
        AppFlow.idleUntil { shadowOf(app).nextStartedActivity?.also { sent = it }?.component?.packageName == "com.tencent.mm" }
        return SendMessageToWX.Req(sent!!.extras)
    }

    /**
     * A chooser wraps the real share intent in EXTRA_INTENT. This reads EXTRA_TEXT from the
     * wrapped intent when present, otherwise from the intent itself.
     */
    private fun Intent.sharedText() = (getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: this).getStringExtra(Intent.EXTRA_TEXT)

    /** The share image the login prepares, with the QR code of the invite link, is the one the dialog shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDialogShowsTheQrOfTheInviteLink() {
        val my = openMyInfo()
        // The QR image is written under the app's external files with the invite code in its name.
        // Under native graphics its pixels decode to the invite link carrying uid 1 and ADM001.
        val qrFile = File(app.getExternalFilesDir(null), "com.elreto.klduanju.share.ADM001.png")
        assertTrue(AppFlow.idleUntil { qrFile.exists() })
        assertEquals("https://www.video-app.example/home.php?mod=invite&u=1&c=ADM001", qrText(qrFile.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }))
        // The dialog shows the code as its subtitle and loads the image asynchronously, hence the
        // wait for a drawable.
        my.findViewById<View>(R.id.userQRCode).performClick()
        val dialog = ShadowDialog.getLatestDialog() as ShareAppDialog
        assertEquals("我的邀请码：ADM001", dialog.findViewById<TextView>(R.id.dialogSubTitle).text.toString())
        val image = dialog.findViewById<ImageView>(R.id.dialog_share_app_qrcode_imageview)
        assertTrue(AppFlow.idleUntil { image.drawable != null })
    }

    @Test
    fun theInviteQrIsSavedCopiedAndShared() {
        val my = openMyInfo()
        assertTrue(AppFlow.idleUntil { File(app.getExternalFilesDir(null), "com.elreto.klduanju.share.ADM001.png").exists() })
        my.findViewById<View>(R.id.userQRCode).performClick()
        var dialog = ShadowDialog.getLatestDialog() as ShareAppDialog
        val image = dialog.findViewById<ImageView>(R.id.dialog_share_app_qrcode_imageview)
        assertTrue(AppFlow.idleUntil { image.drawable != null })
        // Saving toasts at once, and a chooser follows later. poster pops started activities and
        // discards any that are not ACTION_CHOOSER while polling. share_image_ADM001.png must
        // exist once the chooser appears.
        dialog.findViewById<View>(R.id.dialog_share_app_goto_save).performClick()
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast())
        val poster = { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        var chooser: Intent? = null
        assertTrue(AppFlow.idleUntil { poster()?.also { chooser = it } != null })
        assertTrue(File(app.getExternalFilesDir(null), "share_image_ADM001.png").exists())

        my.findViewById<View>(R.id.userQRCode).performClick()
        dialog = ShadowDialog.getLatestDialog() as ShareAppDialog
        // Copy puts the same 我的邀请码 text the subtitle shows on the clipboard.
        dialog.findViewById<View>(R.id.dialog_share_app_goto_copy).performClick()
        val clip = { (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString() }
        assertEquals("我的邀请码：ADM001", clip())

        // Both WeChat buttons send this share link, not the invite link inside the QR. Only the
        // scene tells friend chat from timeline.
        val link = "https://www.app-host.example/share.php?u=1&c=ADM001"
        for ((button, scene) in listOf(R.id.share_to_wechat_friend to SendMessageToWX.Req.WXSceneSession, R.id.share_to_wechat_timeline to SendMessageToWX.Req.WXSceneTimeline)) {
            my.findViewById<View>(R.id.userQRCode).performClick()
            (ShadowDialog.getLatestDialog() as ShareAppDialog).findViewById<View>(R.id.dialog_share_app_goto_share).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            val req = weChatRequest()
            assertEquals(scene, req.scene)
            assertEquals(link, (req.message.mediaObject as WXWebpageObject).webpageUrl)
        }
        // After the WeChat shares, the clipboard holds a preset text in place of the copied invite
        // code.
        assertTrue(clip().startsWith("预设文案："))
        // One ERR_OK reply is enough for the 分享成功 toast.
        AppFlow.weChatAnswers(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())

        my.findViewById<View>(R.id.userQRCode).performClick()
        (ShadowDialog.getLatestDialog() as ShareAppDialog).findViewById<View>(R.id.dialog_share_app_goto_share).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.share_to_system_share).performClick()
        assertTrue(AppFlow.idleUntil { poster()?.also { chooser = it } != null })
        // The system share's chooser wraps a text that ends with the same share link.
        assertTrue(chooser!!.sharedText()!!.endsWith(link))
    }

    @Test
    fun theTaskPagesWebPageShareGoesToWeChat() {
        // Tapping the coin count opens the task centre. Its WebView's Android interface is then
        // called by reflection inside AppFlow.page, as page script would call it.
        openMyInfo().findViewById<View>(R.id.elreto_coin_count).performClick()
        val task = AppFlow.follow(main) as TaskCenterActivity
        val bridge = shadowOf(task.findViewById<WebView>(R.id.task_webview)).getJavascriptInterface("Android")
        AppFlow.page {
            bridge.javaClass.getMethod("shareWebPageToWX", String::class.java)
                .invoke(bridge, """{"web_url":"https://www.taskhub.example/t/9","title":"领金币","is_timeline":true}""")
        }
        // is_timeline true selects the timeline scene, title becomes the message title, and
        // web_url becomes the webpage URL.
        val req = weChatRequest()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("领金币", req.message.title)
        assertEquals("https://www.taskhub.example/t/9", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        // A cancelled reply gives 分享已取消 instead of the success toast.
        AppFlow.weChatAnswers(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals("分享已取消", ShadowToast.getTextOfLatestToast())
    }
}
