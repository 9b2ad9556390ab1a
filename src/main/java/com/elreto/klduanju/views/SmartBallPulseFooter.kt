/*
 * Draws a load-more footer for SmartRefreshLayout on its own canvas instead of using child views.
 * The refresh layout drives it: onStartAnimator records a start time and starts the pulse,
 * onFinish stops it, and setNoMoreData switches to a centred text line. onDraw branches on
 * noMoreData and animating to draw the text, three pulsing balls or three still balls. While
 * animating it requests its own next frame, so the pulse runs until that flag turns false.
 */
package com.elreto.klduanju.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.elreto.klduanju.R
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.scwang.smart.refresh.layout.simple.SimpleComponent
import kotlin.math.abs
import kotlin.math.sin

/**
 * Load-more footer for SmartRefreshLayout: three balls that pulse while loading, and a
 * "no more" line once setNoMoreData(true) is called.
 */
class SmartBallPulseFooter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SimpleComponent(context, attrs, 0), RefreshFooter {

    /**
     * Cached screen density that turns the dp sizes below into pixels.
     */
    private val density = resources.displayMetrics.density
    private val ballPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.common_accent_color)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 13 * density
        textAlign = Paint.Align.CENTER
    }
    /**
     * onDraw branches only on this flag and noMoreData; startTime is the zero point of the pulse
     * phase.
     */
    private var animating = false
    private var startTime = 0L
    private var noMoreData = false

    init {
        // Translate moves the footer along with the content while it is dragged.
        mSpinnerStyle = SpinnerStyle.Translate
        minimumHeight = (60 * density).toInt()
        // Layouts skip onDraw by default, and without this call nothing here would be drawn.
        setWillNotDraw(false)
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        // Once the no-more text shows, a new load does not restart the balls.
        if (noMoreData) return
        animating = true
        startTime = System.currentTimeMillis()
        invalidate()
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        animating = false
        invalidate()
        // 0 asks the refresh layout for no extra delay before it closes the footer.
        return 0
    }

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        if (this.noMoreData != noMoreData) {
            this.noMoreData = noMoreData
            // Clearing animating here also stops the frame loop at the end of onDraw.
            if (noMoreData) animating = false
            invalidate()
        }
        // true tells the refresh layout that this footer shows the no-more state itself.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        if (noMoreData) {
            // drawText takes a baseline, so the text is moved down by half of ascent plus descent;
            // ascent -12 and descent 3 put the baseline at cy + 4.5.
            canvas.drawText("没有更多了", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
            return
        }
        val radius = 4 * density
        val gap = 10 * density
        val elapsed = System.currentTimeMillis() - startTime
        for (i in 0..2) {
            // Each ball lags the one before it by a third of the 750 ms cycle.
            val scale = if (animating) 0.4f + 0.6f * abs(sin((elapsed / 750.0 - i / 3.0) * Math.PI)).toFloat() else 1f
            // i - 1 places the balls at slots -1, 0 and +1 around cx, with centres 2 × radius +
            // gap = 18 dp apart.
            canvas.drawCircle(cx + (i - 1) * (2 * radius + gap), cy, radius * scale, ballPaint)
        }
        // A next frame is asked for only while animating, so after onFinish one last still frame
        // is drawn and the loop ends.
        if (animating) postInvalidateOnAnimation()
    }
}
