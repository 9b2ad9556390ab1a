/*
 * Connects the base login screen to the DJX SDK. Login opens a DjxLoginDialog whose listener
 * refreshes the status text. Logout passes the SDK's success, or its error code and message, to
 * the shared handlers. Login state is read directly from the SDK service.
 */
package com.elreto.klduanju.login

import com.elreto.klduanju.views.DjxLoginDialog
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser

class DjxLoginActivity : LoginActivity() {
    override fun doLogin() {
        loginDialog = DjxLoginDialog(this).setLoginListener{ setTips() }.also { it.show() }
    }

    override fun logout() {
        DJXSdk.service().logout(object : IDJXService.IDJXCallback<DJXUser?> {
            override fun onSuccess(data: DJXUser?, others: DJXOthers?) {
                handleLogoutSuccess()
            }

            override fun onError(error: DJXError) {
                handleLogoutError(error.code, error.msg)
            }
        })
    }

    override fun isLogin(): Boolean {
        return DJXSdk.service().isLogin
    }
}
