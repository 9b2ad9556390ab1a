/*
 * Intercepts taps on URL spans in a TextView and opens them in WebViewActivity instead of using
 * the default link handling. The link address, its visible text as the title and a JavaScript flag
 * are passed as extras. Touches that are not a finger lift, or that do not land on a URL span,
 * fall through to LinkMovementMethod.
 */
package com.elreto.klduanju.utils

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import com.elreto.klduanju.views.WebViewActivity

class AppUtilInitClickableTextViewMovementMethod(private val context: Context) : LinkMovementMethod() {
    override fun onTouchEvent(
        widget: TextView?, buffer: Spannable?, event: MotionEvent?
    ): Boolean {
        val widgetContext = widget?.context ?: context

        val action = event?.action
        if (action == MotionEvent.ACTION_UP) {
            // Converts the touch point to text-layout coordinates by subtracting the padding and
            // adding the scroll. For example, x = 150 with 20 padding and 0 scroll gives 130.
            val x = event.x.toInt() - (widget?.totalPaddingLeft ?: 0) + (widget?.scrollX ?: 0)
            val y = event.y.toInt() - (widget?.totalPaddingTop ?: 0) + (widget?.scrollY ?: 0)

            val layout = widget?.layout
            // Without a layout, line and offset both default to 0, so the span lookup runs at the
            // start of the text.
            val line = layout?.getLineForVertical(y) ?: 0
            val offset = layout?.getOffsetForHorizontal(line, x.toFloat()) ?: 0

            val urlSpans = buffer?.getSpans(offset, offset, URLSpan::class.java)
            if (buffer != null && !urlSpans.isNullOrEmpty()) {
                // When spans overlap at the offset, only the first one returned is opened.
                val urlSpan = urlSpans.first()

                val url = urlSpan.url
                val start = buffer.getSpanStart(urlSpan)
                val end = buffer.getSpanEnd(urlSpan)
                val title = TextUtils.substring(buffer, start, end)

                val intent = Intent(widgetContext, WebViewActivity::class.java)
                intent.putExtra("target_url", url)
                intent.putExtra("javascript_enabled_status", true)
                intent.putExtra("target_title", title)
                // The intent is built with the widget's context but started with the constructor's
                // context.
                context.startActivity(intent)

                // Returning true consumes the lift, so the base class does not also act on the
                // link.
                return true
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }
}
