/*
 * Base dialog for WeChat login: the user must tick the agreement checkbox before the login button
 * sends a WeChat auth request. After the request is sent, the dialog either switches to a loading
 * state or closes, depending on setIsShowLoadingProgress. Subclasses implement handleLogin, which
 * onLogin calls with the stored user's uid, and report back through handleLoginSuccess or
 * handleLoginError. Success saves the uid, broadcasts DJXLoginEvent(true), runs the login listener
 * and dismisses. The protocol text is parsed as HTML, and its links open in WebViewActivity.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.DJXLoginEvent
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.login.WeChatLoginManager
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.login.model.ElretoUserInfo
import com.bytedance.sdk.djx.core.business.view.loading.DJXDoubleColorBallAnimationView

abstract class LoginDialog(context: Context) : Dialog(context, R.style.media_BottomDialog) {
    private lateinit var loadingImageView: DJXDoubleColorBallAnimationView
    private lateinit var loadingFrameLayout: FrameLayout
    private lateinit var loginTitleView: TextView
    private lateinit var loginScrollView: ScrollView
    private lateinit var loginAgreeLayout: LinearLayout
    private lateinit var loginImageView: ImageView
    private var runnableListener: Runnable? = null
    /**
     * Must be set before the login button is tapped, because login() reads it right after sending
     * the auth request.
     */
    private var isShowLoadingProgress = true
    private lateinit var agreeCheckBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestFeature has to come before setContentView, or Android throws once content has
        // been added.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_login)
        // Outside taps do not close the dialog; only the close icon, the back key or the result
        // handlers dismiss it.
        setCanceledOnTouchOutside(false)
        loadingImageView = findViewById(R.id.login_dialog_loading)
        loadingImageView.visibility = View.GONE
        loadingFrameLayout = findViewById(R.id.login_dialog_loading_framelayout)
        loginTitleView = findViewById(R.id.dialogCustomTitle)
        loginScrollView = findViewById(R.id.login_dialog_scroll_view)
        loginAgreeLayout = findViewById(R.id.login_dialog_agree_layout)
        loginImageView = findViewById(R.id.dialog_login_image)
        agreeCheckBox = findViewById(R.id.system_login_agree)
        val dialogCloseImageView = findViewById<View>(R.id.dialog_login_close) // 获取login关闭按钮
        dialogCloseImageView?.setOnClickListener { dismiss() } // 设置关闭按钮点击事件
        // 获取login登录按钮
        val loginClickView = findViewById<View>(R.id.tv_login_btn_login)
        // 设置登录按钮点击事件
        loginClickView?.setOnClickListener {
            // The checkbox is read on each tap; if it is unticked, a toast is shown and no auth
            // request is sent.
            if (agreeCheckBox.isChecked) {
                login()
            } else {
                Toast.makeText(context, "需要先同意快乐短剧协议，才能登录", Toast.LENGTH_LONG).show()
            }
        }

        val detail = context.getString(R.string.djx_system_login_protocols_detail)
        // 可点击字体
        initClickableTextView(detail)
    }

    private fun login() {
        // 初始化
        val weChatLoginManager = WeChatLoginManager(context)
        // 发送登录请求
        weChatLoginManager.sendAuthRequest()
        // The agreement row is hidden either way. With loading enabled, the dialog stays open
        // showing the animation and loading title until handleLoginSuccess or handleLoginError
        // dismisses it.
        loginAgreeLayout.visibility = View.GONE
        if (isShowLoadingProgress) {
            loadingFrameLayout.visibility = View.VISIBLE
            loadingImageView.visibility = View.VISIBLE
            val loadingTitle = context.getString(R.string.djx_system_login_loading_title)
            loginTitleView.text = loadingTitle
        } else {
            dismiss()
        }
    }

    fun setIsShowLoadingProgress(isShow: Boolean) {
        isShowLoadingProgress = isShow
    }

    abstract fun handleLogin(uid: String)

    /**
     * Shows a Toast and dismisses directly, with no switch to the UI thread, so it must be called
     * on the main thread. The listener runs after the uid is saved and the success event is sent,
     * but before dismiss().
     */
    protected fun handleLoginSuccess(uid: String) {
        LoginActivity.saveUid(uid)
        Bus.getInstance().sendEvent(DJXLoginEvent(true))
        Toast.makeText(context, "登录成功", Toast.LENGTH_LONG).show()
        if (runnableListener != null) {
            runnableListener!!.run()
        }
        dismiss()
    }

    /**
     * The login listener is not run on failure. Only the failed event is broadcast. Network
     * callbacks report here from OkHttp's threads, so the toast and the close run on the main one.
     */
    protected fun handleLoginError(errorCode: Int, errorMsg: String?) {
        CommonThread.runOnUiThread {
            Toast.makeText(context, "登录失败：$errorCode, $errorMsg", Toast.LENGTH_LONG).show()
            Bus.getInstance().sendEvent(DJXLoginEvent(false))
            dismiss()
        }
    }

    fun setLoginListener(runnable: Runnable?): LoginDialog {
        runnableListener = runnable
        return this
    }

    /**
     * Applied on every show, after super.show() has set up the window; the 50-pixel side padding
     * on the decor view keeps the match-parent width off the screen edges.
     */
    override fun show() {
        super.show()
        window?.let { w ->
            val v = w.decorView
            v.setPadding(50, 0, 50, 0)
            w.setGravity(Gravity.CENTER)
            val lp = w.attributes
            if (lp != null) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                // Reassigning the attributes is what makes the changed width and height take
                // effect on the window.
                window?.attributes = lp
            }
        }
    }

    /**
     * Does nothing when no user info is stored; if the uid becomes an empty string, a toast is
     * shown and handleLogin is not called.
     */
    fun onLogin() {
        val userInfo: ElretoUserInfo? = LoginActivity.getUserInfo()
        if (userInfo != null) {
            val uid = userInfo.uid.toString()
            if (uid.length == 0) {
                Toast.makeText(context, "用户uid为空", Toast.LENGTH_LONG).show()
                return
            }
            handleLogin(uid)
        }
    }

    /**
     * 带点击事件TextView显示
     */
    private fun initClickableTextView(detail: String) {
        // An empty resource string leaves the TextView as the layout defines it, with no link
        // handling installed.
        if (detail.isEmpty()) {
            return
        }
        val tvDetail = findViewById<TextView>(R.id.login_protocols_detail)
        val ss = SpannableString.valueOf(detail)
        // Flag 0 is FROM_HTML_MODE_LEGACY; any anchor tags become URLSpans, which the movement
        // method below looks up.
        val spanned = Html.fromHtml(ss.toString(), 0)
        val spannableString = SpannableString.valueOf(spanned)
        tvDetail.text = spannableString
        tvDetail.movementMethod = object : LinkMovementMethod() {
            override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
                val context = widget?.context ?: this@LoginDialog.context
                val action = event?.action
                // Only finger-up is intercepted; every other action falls through to
                // LinkMovementMethod's own handling.
                if (action == MotionEvent.ACTION_UP) {
                    val x: Int = event!!.x.toInt()
                    val y: Int = event.y.toInt()
                    val layout: Layout? = widget?.layout
                    // The touch point is mapped to a line and then a character offset, and a
                    // URLSpan covering that offset is the tapped link. A missing layout or buffer
                    // falls back to offset 0.
                    val line = layout?.getLineForVertical(y)
                    val off = layout?.getOffsetForHorizontal(line ?: 0, x.toFloat())
                    val link = buffer?.getSpans(off ?: 0, off ?: 0, URLSpan::class.java)
                    if (link != null) {
                        if (link.isNotEmpty()) {
                            val url: String = link[0].url
                            val start = buffer!!.getSpanStart(link[0])
                            val end = buffer.getSpanEnd(link[0])
                            // The link's visible text becomes the page title, and the extras ask
                            // WebViewActivity to enable JavaScript.
                            val title = TextUtils.substring(buffer, start, end)
                            val intent: Intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("target_url", url)
                            intent.putExtra("javascript_enabled_status", true)
                            intent.putExtra("target_title", title)
                            this@LoginDialog.context.startActivity(intent)
                            return true
                        }
                    }
                }

                // Taps that miss every link get the default LinkMovementMethod behaviour.
                return super.onTouchEvent(widget, buffer, event)
            }
        }
    }

}
