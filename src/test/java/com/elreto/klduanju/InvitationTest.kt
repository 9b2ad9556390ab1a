/*
 * Drives the invite flow end to end under Robolectric. An invite JSON put on the clipboard is read
 * when the app reaches its main screen and is stored under invite_params. It is then answered
 * through dialogs, and the inviter's coin balance is read from the server before and after to
 * check the reward. All three tests share the helpers: inviteOnClipboard stages the invite, logIn
 * delivers a WeChat auth answer, and coins asks the server for a uid's credits. Each test reads
 * coins before it touches the clipboard, so the final comparison measures only that test's effect.
 */
package com.elreto.klduanju

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.CheckBox
import com.elreto.klduanju.login.model.InviteInfo
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.DjxLoginDialog
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelmsg.SendAuth
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InvitationTest {
    /**
     * Taken from the Robolectric application when the test class is constructed, so each test uses
     * its own application's clipboard.
     */
    private val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

    /** What the inviter's page copies: the package name, inviter uid and invite code. */
    private fun inviteOnClipboard(code: String) = clipboard.setPrimaryClip(ClipData.newPlainText("invite",
        """{"package":"com.elreto.klduanju","inviter_uid":2,"invite_code":"$code","token":"t-2"}"""))

    /**
     * Builds a successful WeChat auth response (errCode 0) carrying the given code and hands it to
     * AppFlow.weChatAnswers, as if WeChat had returned from authorisation.
     */
    private fun logIn(code: String) =
        AppFlow.weChatAnswers(SendAuth.Resp().apply { errCode = 0; this.code = code; state = "none" })

    /**
     * Posts action elreto_get_user_credits with the uid to elreto_wechat.php synchronously on the
     * test thread and reads extcredit_coin_count from the JSON reply. A reply without a body or
     * without that field throws and fails the test.
     */
    private fun coins(uid: Int): Int {
        val form = FormBody.Builder().add("action", "elreto_get_user_credits").add("uid", "$uid").build()
        val reply = OkHttpClient().newCall(Request.Builder().url(AppFlow.server + "elreto_wechat.php").post(form).build()).execute()
        return JsonParser.parseString(reply.body!!.string()).asJsonObject["extcredit_coin_count"].asInt
    }

    @Test
    fun anInviteAcceptedBeforeLoginIsSentAfterTheLogin() {
        val coins = coins(2)
        inviteOnClipboard("DEER02")
        AppFlow.toMain()
        // The invite was parsed from the clipboard and persisted: inviter_uid 2 from the staged
        // JSON comes back from invite_params.
        assertEquals(2, InviteInfo.deserialize(SecurePreferences.getJsonStr("invite_params")).inviterUid)
        // After reading, the clipboard is emptied; a missing clip counts as empty through the ?:
        // fallback.
        assertEquals("", clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: "")
        AppFlow.dialog("小鹿追剧（ID：2）")!!.findViewById<View>(R.id.dialog_confirm_button).performClick()
        AppFlow.dialog("您尚未登录")!!.findViewById<View>(R.id.button_claim_reward).performClick()
        // Accepting while logged out only queues the answer under the pending key with accept
        // true, to be sent after login.
        assertEquals(true, InviteInfo.deserialize(SecurePreferences.getString("pengding_send_invitation_confirm", null)).accept)

        // Taken before the MainActivity below is built, so it is the login dialog opened by the
        // claim button.
        val login = ShadowDialog.getLatestDialog() as DjxLoginDialog
        // A MainActivity created and destroyed meanwhile (as the youth-mode restart does) sends nothing
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        login.findViewById<CheckBox>(R.id.system_login_agree).isChecked = true
        login.findViewById<View>(R.id.tv_login_btn_login).performClick()
        logIn("invitee-1")
        assertNotNull(AppFlow.dialog("邀请确认成功,可领取邀请奖励"))
        // A 1500 ms wait for a repeated-acceptance dialog must find none, so the queued answer
        // goes out once.
        assertNull(AppFlow.dialog("您已接受过邀请", 1500))
        assertNull(SecurePreferences.getString("pengding_send_invitation_confirm", null))
        // This one acceptance gives the inviter exactly 500 coins.
        assertEquals(coins + 500, coins(2))
    }

    @Test
    fun aLoggedInInviteeDeclinesAtTheNextStart() {
        val coins = coins(2)
        inviteOnClipboard("DEER02")
        AppFlow.toMain()
        // Closing rather than cancelling leaves the invite stored, so it is offered again at the
        // next start, this time logged in.
        AppFlow.dialog("小鹿追剧（ID：2）")!!.findViewById<View>(R.id.dialog_close_button).performClick()
        logIn("invitee-2")
        AppFlow.toMain()
        // Cancel is the decline: it clears invite_params and leaves the inviter's coins unchanged.
        AppFlow.dialog("小鹿追剧（ID：2）")!!.findViewById<View>(R.id.dialog_cancel_button).performClick()
        assertNotNull(AppFlow.dialog("已忽略该邀请"))
        assertNull(SecurePreferences.getJsonStr("invite_params"))
        assertEquals(coins, coins(2))
    }

    @Test
    fun aWrongInviteCodeShowsTheServersMessage() {
        inviteOnClipboard("WRONG9")
        AppFlow.toMain()
        assertNotNull(AppFlow.dialog("邀请链接无效"))
        // A rejected code stays stored in invite_params while the server's message is shown.
        assertTrue(SecurePreferences.getJsonStr("invite_params")!!.contains("WRONG9"))
    }
}
