/*
 * Offers five fixed playback speeds, 0.75, 1, 1.25, 1.5 and 2, in a dialog and reports the chosen
 * one to a listener registered through setItemClickListener. Each speed button calls the listener,
 * if one is set, with the speed and a tip text. The button then dismisses the dialog whether or
 * not a listener exists. A touch listener on the decor view cancels the dialog when a press lands
 * outside the content layout. show() stretches the window to full width after it is displayed.
 */
package com.elreto.klduanju.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.elreto.klduanju.R
import com.hjq.shape.view.ShapeTextView

class PlaySpeedDialog(context: Context) : Dialog(context, R.style.media_BottomDialog) {
    /**
     * Read at click time, so it may be set before or after show(); while it is null, a choice only
     * closes the dialog.
     */
    private var clickListener: OnItemClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestFeature has to run before setContentView, because Android throws if a window
        // feature is requested after content is added.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.drama_speed_dialog)
        setCanceledOnTouchOutside(true)
        val contentView = findViewById<ViewGroup>(R.id.play_speed_dialog_content_layout)
        //点击空白区域进行取消
        window?.decorView?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Only ACTION_DOWN is tested. Returning true consumes an outside press, and every
                // other event returns false so normal handling continues.
                val isOutside: Boolean = isOutsideDialog(event, contentView)
                if (isOutside) {
                    cancel()
                    return@setOnTouchListener true
                }
            }
            false
        }

        val playSpeedFirst = findViewById<ShapeTextView>(R.id.play_speed_first)
        val playSpeedSecond = findViewById<TextView>(R.id.play_speed_second)
        val playSpeedThird = findViewById<TextView>(R.id.play_speed_third)
        val playSpeedFourth = findViewById<TextView>(R.id.play_speed_fourth)
        val playSpeedFifth = findViewById<ShapeTextView>(R.id.play_speed_fifth)
        playSpeedFirst.setOnClickListener {
            if (clickListener != null) {
                clickListener!!.onItemClick(0.75f, "改为0.75倍速度播放")
            }
            dismiss()
        }
        playSpeedSecond.setOnClickListener {
            if (clickListener != null) {
                clickListener!!.onItemClick(1.0f, "改为1倍速度播放")
            }
            dismiss()
        }
        playSpeedThird.setOnClickListener {
            if (clickListener != null) {
                clickListener!!.onItemClick(1.25f, "改为1.25倍速度播放")
            }
            dismiss()
        }
        playSpeedFourth.setOnClickListener {
            if (clickListener != null) {
                clickListener!!.onItemClick(1.5f, "改为1.5倍速度播放")
            }
            dismiss()
        }
        playSpeedFifth.setOnClickListener {
            if (clickListener != null) {
                clickListener!!.onItemClick(2.0f, "改为2倍速度播放")
            }
            dismiss()
        }
    }

    /**
     * Returns the dialog itself so that calls can be chained, e.g.
     * PlaySpeedDialog(ctx).setItemClickListener(l).show().
     */
    fun setItemClickListener(listener: OnItemClickListener): PlaySpeedDialog {
        clickListener = listener
        return this
    }

    override fun show() {
        // The window is sized after super.show() so the change applies to the window as shown: the
        // decor padding is removed and the width becomes full screen with a wrapped height.
        super.show()
        val window = getWindow()
        if (null == window) {
            return
        }
        window.decorView.setPadding(0, 0, 0, 0)
        window.setGravity(Gravity.CENTER)
        val windowParams = window.attributes
        if (null != windowParams) {
            windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            getWindow()?.setAttributes(windowParams)
        }
    }

    /**
     * Compares the raw screen position of the touch with the view's rectangle on screen. Example:
     * a view at (0, 1500) that is 1080 by 600 covers y from 1500 to 2100. A press at rawY 1400 is
     * outside, while one exactly at 2100 counts as inside because the edges use strict
     * comparisons.
     */
    private fun isOutsideDialog(event: MotionEvent, view: View): Boolean {
        val locationView = IntArray(2)
        view.getLocationOnScreen(locationView)
        val x = locationView[0]
        val y = locationView[1]
        val iX = event.rawX.toInt()
        val iY = event.rawY.toInt()

        return iX < x || iY < y || iX > x + view.width || iY > y + view.height
    }

    /**
     * Runs the same rectangle test, but finds the content layout itself through the decor view,
     * and treats a missing window, decor view or layout as outside.
     */
    private fun isOutsideDialog(event: MotionEvent): Boolean {
        var contentView: ViewGroup? = null
        val mDialog = this
        val window: Window? = mDialog.window
        val decorView: View? = window?.decorView
        if (null != window && null != decorView) {
            contentView =
                decorView.findViewById<ViewGroup>(R.id.play_speed_dialog_content_layout)
        }
        if (null == contentView) {
            return true
        }
        val iX = event.rawX.toInt()
        val iY = event.rawY.toInt()
        val locationView = IntArray(2)
        contentView.getLocationOnScreen(locationView)
        val x = locationView[0]
        val y = locationView[1]

        return iX < x || iY < y || iX > x + contentView.getWidth() || iY > y + contentView.getHeight()
    }


    /**
     * Holds five text values for one dialog item; the titles start empty and the two button labels
     * default to cancel and confirm.
     */
    class CustomItem {
        var title: String
        var subTitle: String
        var detailText: String
        var cancelTitle: String
        var ensureTitle: String

        init {
            this.title = ""
            this.subTitle = ""
            this.detailText = ""
            this.cancelTitle = "取消"
            this.ensureTitle = "确认"
        }
    }

    /**
     * By its type, tips may be null, though every call in this dialog passes a text.
     */
    interface OnItemClickListener {
        fun onItemClick(speed: Float, tips: String?)
    }
}
