/*
 * Draws a circular progress ring that fills clockwise from the top as elapsed seconds grow toward
 * a fixed maximum. onSizeChanged computes the center, radius and arc bounds that onDraw reuses, so
 * drawing before the first layout uses the default radius with a zero center. updateProgress and
 * the color setters only store state and call invalidate.
 */
package com.elreto.klduanju.uikit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class CircleProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progressColor: Int = Color.parseColor("#ffcc66")

    /**
     * Readable from outside but set only here; with 60, a progress of 15 draws a quarter ring.
     */
    var maxProgress = 60f
        private set

    private var progress = 0f
    private var backgroundColor = Color.parseColor("#406B6B6B")

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 10f
        style = Paint.Style.STROKE
    }

    private val rectF = RectF()

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 100f

    // 拖动相关
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var lastAction: Int = 0
    private var isDragging = false


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // Subtracting half the stroke keeps the stroke inside the view; a 200x300 view gets radius
        // 100 - 5 = 95.
        radius = min(centerX, centerY) - paint.strokeWidth / 2
        rectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // 背景
        paint.color = backgroundColor
        // The track is drawn first so the progress arc paints over it.
        canvas?.drawCircle(centerX, centerY, radius, paint)

        // 进度
        val sweepAngle = (progress / maxProgress) * 360f
        paint.color = progressColor
        // Starting at -90 degrees puts the arc's start at the top.
        canvas?.drawArc(rectF, -90f, sweepAngle, false, paint)
    }


    fun updateProgress(seconds: Float) {
        // Clamped only from above, so values past the maximum stay a full ring.
        progress = min(seconds, maxProgress)
        invalidate()
    }

    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressColor = color
        invalidate()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
