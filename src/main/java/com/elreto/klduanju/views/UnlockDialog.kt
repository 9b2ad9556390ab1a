/*
 * Builds a small dialog in code with a message and two buttons; the views are assembled in
 * onCreate. The message view and confirm button are fields created with the dialog, so
 * setUnlockSetNum can run before the dialog is first shown. The confirm button calls dismiss and
 * then onConfirm. The cancel button and the back key both go through cancel(), whose listener
 * calls onCancel. Since dismiss does not fire the cancel listener, a confirm never reaches
 * onCancel.
 */
package com.elreto.klduanju.views

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * "Watch an ad to unlock N episodes" prompt. Either button closes the dialog before its listener
 * runs; closing it with back counts as cancel. performClick() presses the confirm button.
 */
class UnlockDialog(activity: Activity) : Dialog(activity) {
    /**
     * Kept so that onCreate, which runs on the first show, writes the latest count into the
     * message.
     */
    private var unlockSetNum = 1
    private var onConfirm: ((UnlockDialog) -> Unit)? = null
    private var onCancel: ((UnlockDialog) -> Unit)? = null
    private val messageView = TextView(activity)
    private val confirmBtn = Button(activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val pad = (20 * context.resources.displayMetrics.density).toInt()
        messageView.apply {
            // The message says that watching one ad unlocks the next unlockSetNum episodes.
            text = "观看一段广告，解锁后续${unlockSetNum}集"
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.CENTER
        }
        confirmBtn.apply {
            text = "看广告解锁"
            setOnClickListener {
                // dismiss rather than cancel, so the cancel listener and onCancel stay silent on
                // confirm.
                dismiss()
                onConfirm?.invoke(this@UnlockDialog)
            }
        }
        val cancelBtn = Button(context).apply {
            text = "取消"
            setOnClickListener { cancel() }
        }
        // The cancel button and the back key both end here.
        setOnCancelListener { onCancel?.invoke(this) }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(pad, pad, pad, pad)
            addView(messageView)
            addView(confirmBtn)
            addView(cancelBtn)
        }
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setUnlockSetNum(num: Int) {
        unlockSetNum = num
        // Also rewrites the text, so a dialog already built shows the new count.
        messageView.text = "观看一段广告，解锁后续${num}集"
    }

    fun setListener(onConfirm: (UnlockDialog) -> Unit, onCancel: (UnlockDialog) -> Unit) {
        this.onConfirm = onConfirm
        this.onCancel = onCancel
    }

    /**
     * The confirm listener is attached only in onCreate, so before the first show this click runs
     * nothing and returns false.
     */
    fun performClick(): Boolean = confirmBtn.performClick()
}
