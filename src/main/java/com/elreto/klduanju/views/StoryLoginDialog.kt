/*
 * Logs a user into the novel SDK in two hops: it asks a backend, through
 * LoginActivity.requestSignedParams, for a signed login string, then passes that string to
 * NovSdk.service().login. The request carries the user id, a nonce from SignUtil and a timestamp
 * in seconds. The OkHttp callback and the SDK callback route their results to the inherited
 * handleLoginSuccess or handleLoginError.
 */
package com.elreto.klduanju.views

import android.content.Context
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.utils.SignUtil
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import com.bytedance.sdk.nov.api.INovCallback
import com.bytedance.sdk.nov.api.NovSdk
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 通过服务端签名参数登录小说 SDK 的登录对话框
 */
class StoryLoginDialog(context: Context) : LoginDialog(context) {

    override fun handleLogin(uid: String) {
        val nonce = SignUtil.nonce()
        // Dividing epoch milliseconds by 1000 gives whole seconds, e.g. 1700000000123 becomes
        // 1700000000.
        val timestamp = System.currentTimeMillis() / 1000

        val params = HashMap<String, String>()
        params["ouid"] = uid

        // This map, holding ouid, nonce and timestamp, is the one passed to requestSignedParams.
        val params2: MutableMap<String, String> = HashMap()
        params2["ouid"] = uid
        params2["nonce"] = nonce
        params2["timestamp"] = timestamp.toString()

        val callback = object : Callback {
            // A transport failure has no HTTP status, so it is reported with code -1 and the
            // exception message, or an empty string when the message is null.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                handleLoginError(-1, e.message ?: "")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // A null body becomes an empty string, so it falls through to the empty-body
                    // error branch below.
                    val responseBody: String = response.body?.string() ?: ""
                    if (responseBody.isNotEmpty()) {
                        // Malformed JSON or a missing signed-params field is reported through
                        // handleLoginError.
                        val wrapper: SignedParamsWrapper? = try {
                            Gson().fromJson<SignedParamsWrapper>(
                                responseBody,
                                SignedParamsWrapper::class.java
                            )
                        } catch (e: Exception) {
                            handleLoginError(response.code, e.message ?: response.message)
                            return
                        }
                        val signedParams: String? = wrapper?.signedParams
                        if (signedParams == null) {
                            handleLoginError(response.code, response.message)
                            return
                        }
                        // If NovSdk.service() returns null, the failure is reported through
                        // handleLoginError.
                        val service = NovSdk.service()
                        if (service == null) {
                            handleLoginError(response.code, response.message)
                            return
                        }
                        service.login(signedParams, object : INovCallback<DJXUser> {
                            override fun onSuccess(user: DJXUser?, others: DJXOthers?) {
                                // Success reports the uid this dialog was given; the returned
                                // DJXUser and DJXOthers are not read.
                                handleLoginSuccess(uid)
                            }

                            // SDK login errors pass on the SDK's own code and message rather than
                            // the HTTP status.
                            override fun onError(error: DJXError) {
                                handleLoginError(error.code, error.msg)
                            }
                        })
                    } else {
                        handleLoginError(response.code, response.message)
                    }
                } else {
                    // On this path the body is never read, so the response is closed here before
                    // the error is reported.
                    response.close()
                    handleLoginError(response.code, response.message)
                }
            }
        }

        // The callback is built before the request is sent, so every response reaches the handling
        // above.
        LoginActivity.requestSignedParams("key_by_server", params2, callback)
    }
}
