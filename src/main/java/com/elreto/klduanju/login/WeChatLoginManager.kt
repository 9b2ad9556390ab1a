package com.elreto.klduanju.login

import android.content.Context
import com.elreto.klduanju.utils.Constants
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Asks WeChat for an auth code. WeChat answers in wxapi.WXEntryActivity, which logs in on the
 * server and sends LoginEvent.
 */
class WeChatLoginManager(private val context: Context) {

    fun sendAuthRequest() {
        val api = WXAPIFactory.createWXAPI(context, Constants.WeChatInfo.APP_ID, false)
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact"
        req.state = "none"
        api.sendReq(req)
    }
}
