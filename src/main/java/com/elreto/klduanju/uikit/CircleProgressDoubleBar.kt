/*
 * Draws a filled disc with a progress arc along its edge, growing clockwise from the top as
 * seconds approach a thirty-second maximum. onSizeChanged sets the center, outer radius and arc
 * bounds that onDraw reads, and the setters only store state and request a redraw. Progress is
 * clamped at both ends, so negative input draws no arc.
 */
package com.elreto.klduanju.uikit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min

class CircleProgressDoubleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progressColor: Int = Color.rgb(255, 204, 102)

    var maxProgress = 30f
        private set

    private var progress = 0f
    private var backgroundColor = Color.GRAY

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 10f
        style = Paint.Style.STROKE
    }

    /**
     * Kept apart from the stroke-only arc paint, so neither paint's style has to be switched
     * between draw calls.
     */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
    }

    private val rectF = RectF()

    private var centerX = 0f
    private var centerY = 0f
    private var outerRadius = 100f
    private var innerRadius = outerRadius - 10f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // A fixed 10-pixel inset leaves room for the 10-pixel stroke centered on the outer radius;
        // a 200x200 view gets radius 90.
        outerRadius = min(centerX, centerY) - 10f
        innerRadius = outerRadius - paint.strokeWidth / 2
        rectF.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // 外圆填充（背景）
        bgPaint.color = backgroundColor
        // The disc shares the arc's radius, so the arc straddles the disc's edge.
        canvas?.drawCircle(centerX, centerY, outerRadius, bgPaint)

        // 进度圈
        paint.color = progressColor
        // Fraction of the maximum mapped to degrees; 15 of 30 seconds sweeps 180 degrees.
        val sweepAngle = (progress / maxProgress) * 360f
        canvas?.drawArc(rectF, -90f, sweepAngle, false, paint)
    }

    fun updateProgress(seconds: Float) {
        // -3 becomes 0 and 45 becomes 30, giving an empty and a full ring.
        progress = min(max(0f, seconds), maxProgress)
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
