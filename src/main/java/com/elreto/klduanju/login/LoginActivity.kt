/*
 * Base screen for logging in and out. Subclasses supply login, logout and the login-state check,
 * and this activity wires them to two buttons and a status line. It listens on the app Bus for a
 * LoginEvent from the WeChat flow. The companion holds app-wide identity helpers: uid and name
 * come first from DiscuzAPI's stored user info, otherwise from a legacy preferences file. It also
 * posts a secret and JSON params to a signing endpoint. The listener is added in onCreate and
 * removed in onDestroy.
 */
package com.elreto.klduanju.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.App
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.LoginEvent
import com.elreto.klduanju.login.model.ElretoUserInfo
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.views.LoginDialog
import com.google.gson.Gson
import java.net.URLEncoder
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

abstract class LoginActivity : AppCompatActivity() {

    companion object {

        private const val SP_FILE: String = "demo_login_ouid"
        
        /**
         * One shared client for every companion request; the ServerOverride interceptor is applied
         * to each call made through it.
         */
        private val httpClient = OkHttpClient.Builder().addInterceptor(com.elreto.klduanju.utils.ServerOverride()).build()
        
        // Get elreto user info - simple interface
        fun getUserInfo(): com.elreto.klduanju.login.model.ElretoUserInfo? {
            return DiscuzAPI.getElretoUserInfo()
        }
        
        // Clear user info - simple interface
        fun clearUserInfo(): Boolean {
            val elretoCleared = DiscuzAPI.clearElretoUserInfo()
            val wechatCleared = DiscuzAPI.clearWechatTokenInfo()
            DiscuzAPI.clearElretoCookie()
            // Both clears run even if the first fails, because each result is stored before the
            // check. The cookie is cleared every time, and its result is not part of the returned
            // value.
            return elretoCleared && wechatCleared
        }
        
        fun getUid(): String? {
            // First try to get from new user info storage
            val userInfo = getUserInfo()
            if (userInfo != null) {
                // Stored user info always takes priority, so a uid written by saveUid is returned
                // only when no user info exists.
                return userInfo.uid.toString()
            }
            // Fallback to old SharedPreferences storage
            return App.instance.getSharedPreferences(SP_FILE, MODE_PRIVATE).getString("uid", null)
        }

        /**
         * Writes only the legacy file, which getUid reads only as a fallback.
         */
        fun saveUid(uid: String) {
            App.instance
                .getSharedPreferences(SP_FILE, MODE_PRIVATE)
                .edit()
                .putString("uid", uid)
                .apply()
        }

        fun getUserName(): String? {
            // First try to get from new user info storage
            val userInfo = getUserInfo()
            if (userInfo != null) {
                return userInfo.username
            }
            // Fallback to old SharedPreferences storage
            return App.instance.getSharedPreferences(SP_FILE, MODE_PRIVATE)
                .getString("user_name", App.instance.getString(R.string.djx_my_info_default_username))
        }

        fun saveUserName(userName: String) {
            App.instance
                .getSharedPreferences(SP_FILE, MODE_PRIVATE)
                .edit()
                .putString("user_name", userName)
                .apply()
        }
        
        /**
         * Request signed parameters from server
         * @param appSecret The app secret
         * @param params The parameters to be signed
         * @param callback Callback to handle server response
         */
        fun requestSignedParams(appSecret: String, params: Map<String, String>, callback: Callback) {
            val gson = Gson()
            val paramsJson = gson.toJson(params)
            
            // Each value is URL-encoded separately so that characters in the JSON cannot split the
            // form fields; for example, {"a":"1"} becomes %7B%22a%22%3A%221%22%7D.
            val postData = "appSecret=" + 
                URLEncoder.encode(appSecret, "UTF-8") + 
                "&params=" + 
                URLEncoder.encode(paramsJson, "UTF-8")
            
            val request = Request.Builder()
                .url("https://www.app.example/api/sign/sign_params.php")
                .post(RequestBody.create(
                    "application/x-www-form-urlencoded".toMediaTypeOrNull(),
                    postData
                ))
                .build()
                
            // Enqueued asynchronously; OkHttp runs the callback on a worker thread, so callers
            // must move any UI work to the main thread themselves.
            httpClient.newCall(request).enqueue(callback)
        }
    }

    private val tvTips: TextView by lazy {
        findViewById(R.id.tv_login_tips)
    }
    private var loginListener: Runnable? = null
    /** The dialog that doLogin shows; once WeChat's answer has logged the user in (LoginEvent), it logs the SDK in,
     *  or, when another listener already has, the screen shows it and the dialog closes. */
    protected var loginDialog: LoginDialog? = null
    private val loginEventListener = IBusListener {
        // Acts only when both the WeChat step and the account step succeeded; every other event is
        // ignored.
        if (it is LoginEvent && it.isWxSuccess && it.isElretoSuccess) {
            // loginDialog is null until doLogin has run, so before then a matching event only
            // refreshes the tips, and only when the user is already logged in.
            if (isLogin()) { setTips(); loginDialog?.dismiss() } else loginDialog?.onLogin()
        }
    }


    abstract fun doLogin()
    abstract fun logout()
    abstract fun isLogin(): Boolean


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Registered here and removed in onDestroy, so a destroyed screen stops receiving events.
        Bus.getInstance().addListener(loginEventListener)
        findViewById<View?>(R.id.btn_login_login)?.setOnClickListener{
            doLogin()
        }
        findViewById<View?>(R.id.btn_login_logout)?.setOnClickListener{
            logout()
        }

        setTips()
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(loginEventListener)
    }

    protected fun setTips(){
        // The text depends only on isLogin; the uid shown beside it comes from getUid's storage,
        // not from the SDK.
        val uid = getUid()
        if (isLogin()){
            tvTips.text = "已登录：${uid}"
        }else{
            tvTips.text = "未登录"
        }
    }

    protected fun handleLogoutSuccess() {
        Toast.makeText(this@LoginActivity, "注销成功", Toast.LENGTH_LONG).show()
        setTips()
    }

    protected fun handleLogoutError(errorCode: Int, errorMsg: String?) {
        Toast.makeText(
            this@LoginActivity,
            "注销失败：" + errorCode + ", " + errorMsg,
            Toast.LENGTH_LONG
        ).show()
    }

    private fun setLoginListener(runnable: Runnable) {
        loginListener = runnable
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Toast.makeText(
            this@LoginActivity,
            "TaskCenterActivity get new intent ",
            Toast.LENGTH_LONG
        ).show()
        // Replaces the stored intent so that later getIntent calls see this one and not the launch
        // intent.
        setIntent(intent)
        val msgtype = intent.getStringExtra("msgtype")
        if (!msgtype.isNullOrEmpty() && msgtype == "request_wechat_login_result") {
        } else if (msgtype == "report_draw_task") {
        }
    }
}
