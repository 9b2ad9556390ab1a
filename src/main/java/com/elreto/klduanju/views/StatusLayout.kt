/*
 * Overlays an icon and a hint in a centred vertical box and starts out GONE. show and hide switch
 * visibility, and isShow reads it back. Setting a retry listener also makes the whole layout
 * clickable, so a tap anywhere on it calls onRetry with this layout. Passing null turns clicks off
 * again.
 */
package com.elreto.klduanju.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * Empty/error overlay: hidden until show(), then an icon and a hint centred over the content. A tap
 * calls the retry listener when one is set.
 */
class StatusLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface OnRetryListener {
        fun onRetry(layout: StatusLayout)
    }

    private val iconView = ImageView(context)
    private val hintView = TextView(context).apply {
        setTextColor(Color.GRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        gravity = Gravity.CENTER
    }
    private var retryListener: OnRetryListener? = null

    val isShow: Boolean
        get() = visibility == VISIBLE

    init {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(iconView)
            addView(hintView)
        }
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Hidden at first, so the content underneath shows until a caller asks for the overlay.
        visibility = GONE
        setOnClickListener { retryListener?.onRetry(this) }
        // setOnClickListener switches clickable on, so it is turned off again here until a
        // listener is set; these two lines must stay in this order.
        isClickable = false
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun setIcon(@DrawableRes id: Int) {
        iconView.setImageResource(id)
    }

    fun setHint(text: CharSequence?) {
        hintView.text = text
    }

    fun setOnRetryListener(listener: OnRetryListener?) {
        retryListener = listener
        // Without a listener the overlay stops taking clicks, even while it is shown.
        isClickable = listener != null
    }
}
