/*
 * Builds a horizontal settings row entirely in code: a label that takes the free width, then a
 * grey right text and a fixed square icon. The init block reads the three layout attributes once,
 * builds the three child views from them and recycles the typed array. It then adds the children
 * in that order. tvRightText and ivRightIcon stay public so callers can change the right side
 * later. setShowRightText hides the text with GONE, so the icon moves into the space it leaves.
 */
package com.elreto.klduanju.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Settings row: a label on the left, then a right text and a right icon. From the layout it takes
 * android:text (label), android:hint (initial right text) and android:src (right icon).
 */
class ItemButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val tvRightText: TextView
    val ivRightIcon: ImageView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        // The 16 dp default applies only when both sides are 0; a layout that sets either side
        // keeps its own horizontal padding.
        if (paddingLeft == 0 && paddingRight == 0) {
            setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
        }
        // obtainStyledAttributes needs the ids in ascending order: src, text, hint.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src, android.R.attr.text, android.R.attr.hint))
        val label = TextView(context).apply {
            // Index 1 is android.R.attr.text in the array above, 2 is hint and 0 is src, so these
            // indexes must move with any change to that array.
            text = a.getText(1)
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        tvRightText = TextView(context).apply {
            text = a.getText(2)
            setTextColor(Color.GRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        // Used for both icon width and height, for example 84 px at density 3.
        val iconSize = (28 * density).toInt()
        ivRightIcon = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageDrawable(a.getDrawable(0))
        }
        // Recycled only after the last read; every needed value is already in a child view.
        a.recycle()
        // Width 0 with weight 1 gives the label all the width left after the right text and icon.
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(tvRightText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(ivRightIcon, LayoutParams(iconSize, iconSize).apply { leftMargin = (6 * density).toInt() })
        // Makes the whole row take taps and show pressed state for a click listener set on it.
        isClickable = true
    }

    fun setShowRightText(show: Boolean) {
        tvRightText.visibility = if (show) View.VISIBLE else View.GONE
    }
}
