/*
 * Completes login for an id by asking the server, through LoginActivity.requestSignedParams, to
 * sign the id with a fresh nonce and a timestamp in seconds. The returned signedParams are then
 * passed to the DJX SDK login. SDK success calls handleLoginSuccess with the original uid. Network
 * failure, an unsuccessful HTTP status, an empty body and SDK errors each call handleLoginError.
 * OkHttp delivers the HTTP callbacks on a background thread, not the main thread.
 */
package com.elreto.klduanju.views

import android.content.Context
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.utils.SignUtil
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import com.google.gson.Gson
import java.io.IOException
import java.util.HashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class DjxLoginDialog(context: Context) : LoginDialog(context) {
    override fun handleLogin(uid: String) {
        // 获取随机数和时间戳
        val nonce = SignUtil.nonce()
        // Seconds since the epoch, sent to the server as a decimal string.
        val timestamp = System.currentTimeMillis() / 1000

        val params = HashMap<String, String>()
        params["ouid"] = uid

        // 发送请求向服务端获取 signedParams 参数
        val signParams = HashMap<String, String>()
        signParams["ouid"] = uid
        signParams["nonce"] = nonce
        signParams["timestamp"] = timestamp.toString()
        LoginActivity.requestSignedParams("key_by_server", signParams, object : Callback {
            // On network failure the stack trace is printed and the error is reported.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // A null exception message becomes an empty string, with code -1.
                handleLoginError(-1, e.message ?: "")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // string() reads and closes the body; a null body is handled like an empty
                    // one.
                    val json = response.body?.string() ?: ""
                    if (json.isNotEmpty()) {
                        // Only the signedParams field of the parsed wrapper is used.
                        val wx = Gson().fromJson(json, SignedParamsWrapper::class.java)
                        val signedParams = wx.signedParams
                        // 客户端登录
                        DJXSdk.service().login(signedParams, object :
                            IDJXService.IDJXCallback<DJXUser> {
                            override fun onSuccess(data: DJXUser?, others: DJXOthers?) {
                                handleLoginSuccess(uid)
                            }

                            override fun onError(error: DJXError) {
                                handleLoginError(error.code, error.msg)
                            }
                        })
                    } else {
                        handleLoginError(response.code, response.message)
                    }
                } else {
                    // The body is never read on this path, so the response is closed explicitly.
                    response.close()
                    handleLoginError(response.code, response.message)
                }
            }
        })
    }
}
