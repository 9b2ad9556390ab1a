/*
 * Connects the base login screen to the Nov SDK. Login opens a StoryLoginDialog that refreshes the
 * status text. Logout passes the SDK's result to the shared handlers. NovSdk.service() can be
 * null: logout then does nothing, with no callback or toast, and isLogin reports false.
 */
package com.elreto.klduanju.login

import com.elreto.klduanju.views.StoryLoginDialog
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import com.bytedance.sdk.nov.api.INovCallback
import com.bytedance.sdk.nov.api.INovService
import com.bytedance.sdk.nov.api.NovSdk

class StoryLoginActivity : LoginActivity() {
    override fun doLogin() {
        loginDialog = StoryLoginDialog(this).setLoginListener{ setTips() }.also { it.show() }
    }

    override fun logout() {
        val novService: INovService? = NovSdk.service()
        novService?.logout(object : INovCallback<DJXUser?> {
            override fun onSuccess(data: DJXUser?, others: DJXOthers?) {
                handleLogoutSuccess()
            }

            override fun onError(error: DJXError) {
                handleLogoutError(error.code, error.msg)
            }
        })
    }

    override fun isLogin(): Boolean {
        return NovSdk.service()?.isLogin == true
    }
}
