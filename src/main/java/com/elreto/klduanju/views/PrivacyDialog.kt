/*
 * Shows a non-cancelable-by-outside-touch privacy agreement dialog whose HTML text is rendered
 * with clickable links, and reports the user's choice through two optional Runnable callbacks.
 * Callers chain setAgreePrivacyListener and setDisagreePrivacyListener, then call show(), which
 * widens the window to full width and centers it. onCreate wires a custom LinkMovementMethod so a
 * tapped link opens WebViewActivity instead of the default link handler. Each button first
 * dismisses the dialog and then runs its callback, and the disagree path also shows a long toast.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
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
import android.widget.TextView
import android.widget.Toast

import com.elreto.klduanju.R

class PrivacyDialog(context: Context) : Dialog(context, R.style.media_BottomDialog) {

    /**
     * Read once at construction from a string resource that holds HTML markup; it is parsed only
     * later, in onCreate.
     */
    private val privacyStr: String = context.resources.getString(R.string.user_privacy_protocol_general_part1)

    /**
     * Both listeners start null; a null listener means the matching button only dismisses (plus
     * the toast for disagree).
     */
    private var agreeListener: Runnable? = null
    private var disagreeListener: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestFeature has to run before setContentView, or the platform rejects it.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_privacy)
        // Only outside touches are blocked; setCancelable is not changed, so the back key can
        // still close the dialog without running either listener.
        setCanceledOnTouchOutside(false)
        val textView = findViewById<TextView>(R.id.tvContent)
        // FROM_HTML_MODE_LEGACY turns anchor tags into URLSpans, which the movement method below
        // looks up by character offset.
        textView.text = SpannableString.valueOf(Html.fromHtml(SpannableString.valueOf(privacyStr).toString(), Html.FROM_HTML_MODE_LEGACY))

        // Tapped links open in the in-app WebView instead of the default handler
        textView.movementMethod = object :LinkMovementMethod(){
            // On ACTION_UP the touch point is shifted into text-layout coordinates, mapped to a
            // line and character offset, and checked for a URLSpan; e.g. x=120 with
            // totalPaddingLeft 20 and scrollX 0 gives x=100 inside the layout.
            override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
                var context = widget?.context
                // Falls back to the dialog's own context when the widget or its context is null.
                if (context == null) {
                    context = this@PrivacyDialog.context
                }
                if (event?.action == MotionEvent.ACTION_UP){
                    val x = event.x.toInt() - (widget?.totalPaddingLeft ?: 0) + (widget?.scrollX ?: 0)
                    val y = event.y.toInt() - (widget?.totalPaddingTop ?: 0) + (widget?.scrollY ?: 0)
                    val layout = widget?.layout
                    val line = layout?.getLineForVertical(y)
                    val off = layout?.getOffsetForHorizontal(line ?: 0 , x.toFloat())
                    val links = buffer?.getSpans(off ?: 0, off ?: 0,
                        URLSpan::class.java)
                    // When spans overlap at that offset only the first one is used; with no span
                    // the event goes to the base class.
                    if (links != null && links.isNotEmpty()){
                        val obj = links[0]
                        val url = obj.url
                        val start = buffer?.getSpanStart(obj)
                        val end = buffer?.getSpanEnd(obj)
                        // The visible link text between the span bounds becomes the WebView page
                        // title.
                        val charSequence = TextUtils.substring(buffer, start!!, end!!)
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("target_url", url)
                        intent.putExtra("javascript_enabled_status", true)
                        intent.putExtra("target_title", charSequence)
                        this@PrivacyDialog.context.startActivity(intent)
                        // Returning true consumes the tap so the base class does not also fire the
                        // span's default click.
                        return true
                    }
                }
                return super.onTouchEvent(widget, buffer, event)
            }

        }

        // Dismissing first means the callback runs after the dialog is already closed.
        findViewById<View>(R.id.dialogCancel)?.setOnClickListener() {
            dismiss()
            onCancelTips()
        }

        findViewById<View>(R.id.dialogEnsure)?.setOnClickListener() {
            dismiss()
            onConfirmAction()
        }
    }

    private fun onCancelTips(){
        // The Chinese toast text tells the user the app can't be used without agreeing and that
        // reopening it lets them agree.
        Toast.makeText(context, "不同意用户隐私协议，将无法使用快乐短剧应用，如果希望继续使用，可再次点击打开APP，并选择同意", Toast.LENGTH_LONG).show()
        disagreeListener?.run()
    }

    private fun onConfirmAction(){
        agreeListener?.run()
    }

    /**
     * Returns the dialog so the setters can be chained before show().
     */
    fun setAgreePrivacyListener(agree: Runnable?): PrivacyDialog {
        agreeListener = agree
        return this
    }

    fun setDisagreePrivacyListener(disagree: Runnable?): PrivacyDialog {
        disagreeListener = disagree
        return this
    }

    override fun show() {
        super.show()
        // Runs after super.show() so the window is already set up; zero decor padding plus
        // MATCH_PARENT width lets the dialog span the screen width.
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setGravity(Gravity.CENTER)
        // apply returns the edited LayoutParams and let writes them back, since editing the
        // returned object alone does not re-apply it to the window.
        window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }?.let {
            window?.attributes = it
        }
    }
}
