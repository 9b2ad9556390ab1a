/*
 * Builds a share sheet with three share actions and a close button, plus optional text taken from
 * a ShareCustomItem. Callers register a Runnable per action through chainable setters. onCreate
 * wires each action to run its Runnable and then dismiss. show() then stretches the window to full
 * width at the chosen gravity. A clickable text line is parsed as HTML, and a custom movement
 * method turns a tap on any of its links into a launch of WebViewActivity.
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
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elreto.klduanju.R

/**
 * A null customItem leaves every text at its default. dialogGravity is used only in show() to
 * place the window.
 */
class ShareCustomDialog constructor(context: Context,  private var customItem: ShareCustomItem? = null, private val dialogGravity: Int =  Gravity.BOTTOM) : Dialog(context,
    R.style.media_BottomDialog) {

    private val TAG = "ShareCustomDialog"

    /**
     * onCreate reads only title, subTitle, detailText and clickableText. An empty string there
     * keeps the layout's or resource's default.
     */
    class ShareCustomItem {
        var title: String = "邀请好友一起来看剧"
        var subTitle: String = ""
        var clickableText: String = ""
        var detailText: String = ""
        var cancelTitle: String = ""
        var  ensureTitle: String = ""

        var inviteCode: String = ""

        var inviteUrl: String = ""
    }

    private var shareToWXFriendListener: Runnable? = null
    private var shareToWXTimelineListener: Runnable? = null
    private var systemShareListener: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_share_custom)
        setCanceledOnTouchOutside(true)

        val dialogTitle = findViewById<TextView>(R.id.dialogCustomTitle)

        // Because title starts out non-empty, a supplied item shows its own title unless the
        // caller sets it to an empty string.
        val title: String = (if (customItem == null) {
            // 默认弹框
            dialogTitle.context.getString(R.string.share_dialog_title)
        } else {
            if (customItem!!.title.isEmpty()) {
                // 默认弹框
                dialogTitle.context.getString(R.string.share_dialog_title)
            } else {
                customItem!!.title
            }
        })

        dialogTitle.text = title

        dialogTitle.setOnClickListener {
            dismiss()
        }

        val dialogSubtitle = findViewById<TextView>(R.id.dialogSubTitle)

        val detailText = findViewById<TextView>(R.id.dialogDetailText)

        // Empty or absent values leave whatever text the layout already holds.
        customItem?.subTitle?.takeIf { it.isNotEmpty() }?.let { dialogSubtitle.text = it }
        customItem?.detailText?.takeIf { it.isNotEmpty() }?.let { detailText.text = it }
        initClickableTextView(customItem?.clickableText ?: "")

        //分享到微信好友
        findViewById<LinearLayout>(R.id.share_to_wechat_friend).setOnClickListener {
            // The listener runs before dismiss, so the Runnable still sees the dialog as showing.
            onShareToWXFriend()
            dismiss()
        }


        //分享到微信朋友圈
        findViewById<LinearLayout>(R.id.share_to_wechat_timeline).setOnClickListener {
            onShareToWXTimeline()
            dismiss()
        }

        //系统分享
        findViewById<LinearLayout>(R.id.share_to_system_share).setOnClickListener {
            onSystemShare()
            dismiss()
        }

        findViewById<ImageView>(R.id.dialog_share_custom_close).setOnClickListener {
            dismiss()
        }

    }



    /**
     * With no listener set, a tap on this action only dismisses the dialog.
     */
    private fun onShareToWXFriend() {
        if (shareToWXFriendListener != null) {
            shareToWXFriendListener!!.run()
        }
    }


    private fun onShareToWXTimeline() {
        if (shareToWXTimelineListener != null) {
            shareToWXTimelineListener!!.run()
        }
    }


    private fun onSystemShare() {
        systemShareListener?.run()
    }

    /**
     * Listeners are read at click time, so they may be set before or after show(). Each setter
     * returns this for chaining.
     */
    fun setWXFriendListener(listener: Runnable?) : ShareCustomDialog {
        shareToWXFriendListener = listener
        return this
    }

    fun setWXTimelineListener(listener: Runnable?) : ShareCustomDialog {
        shareToWXTimelineListener = listener
        return this
    }

    fun setSystemShareListener(listener: Runnable?) : ShareCustomDialog {
        systemShareListener = listener
        return this
    }

    /**
     * The window attributes are changed after super.show(). Clearing the decor padding lets
     * MATCH_PARENT span the full screen width.
     */
    override fun show() {
        super.show()

        val window = window
        window ?: return
        val dv = window.decorView
        dv.setPadding(0, 0, 0, 0)
        window.setGravity(dialogGravity)
        val lp = window.attributes
        lp ?: return
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
    }

    private fun initClickableTextView(clickableText: String) {
        // With empty text the view keeps its layout content and gets no custom movement method.
        if(clickableText.isEmpty()) return
        val textView = findViewById<TextView>(R.id.dialogClickableText)

        val spanString = SpannableString.valueOf(clickableText)

        // HTML parsing turns anchor tags into URLSpans, which the touch handler below looks up by
        // character offset.
        val styleStr = Html.fromHtml(spanString.toString(), Html.FROM_HTML_MODE_LEGACY)

        val spanStyleString = SpannableString.valueOf(styleStr)

        textView.text = spanStyleString


        textView.movementMethod = object : LinkMovementMethod() {
            override fun onTouchEvent(widget: TextView?, buffer: Spannable?, event: MotionEvent?): Boolean {
                val context: Context = widget?.context ?: this@ShareCustomDialog.context
                //匹配超链接
                if (event != null && event.action == MotionEvent.ACTION_UP) {
                    // Maps the touch into layout coordinates. For example, a touch at x=50 with 10
                    // px of left padding and scrollX 0 gives x=40.
                    val x = event.x.toInt() - (widget?.totalPaddingLeft ?: 0) + (widget?.scrollX ?: 0)
                    val y = event.y.toInt() - (widget?.totalPaddingTop ?: 0) + (widget?.scrollY ?: 0)


                    val layout: Layout? = widget?.layout
                    val line: Int? = layout?.getLineForVertical(y)
                    val off: Int? = layout?.getOffsetForHorizontal(line ?: 0, x.toFloat())

                    // A zero-length range at the touched offset returns the spans covering that
                    // character. Only the first span is used.
                    val links: Array<URLSpan>? = buffer?.getSpans(off ?: 0, off ?: 0, URLSpan::class.java)
                    if (buffer != null && links != null && links.isNotEmpty()) {
                        val span = links[0]
                        val url = span.url

                        val start = buffer.getSpanStart(span)
                        val end = buffer.getSpanEnd(span)
                        val linkText = TextUtils.substring(buffer, start, end)

                        // The span's URL and its visible text become the page address and title,
                        // with JavaScript enabled. The activity is started from the dialog's
                        // context.
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("target_url", url)
                        intent.putExtra("javascript_enabled_status", true)
                        intent.putExtra("target_title", linkText)
                        this@ShareCustomDialog.context.startActivity(intent)

                        return true
                    }
                }
                // Events other than ACTION_UP, and taps that miss a link, fall through to the
                // default link handling.
                return super.onTouchEvent(widget, buffer, event)
            }
        }
    }
}
