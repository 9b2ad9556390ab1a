/*
 * Shows a draggable circular progress overlay driven by a countdown timer, and pops up a reward
 * dialog when the timer ends. onCreate places the container at its top-right margins once layout
 * is done, wires the close button to hide it, reads maxProgress from the bar and then starts a
 * 600-second timer. Each one-second tick advances watchedTime and displays it modulo maxProgress,
 * so the ring keeps cycling. onFinish fills the ring and shows the dialog. A notification intent
 * delivered to a running instance can open the sign-in dialog.
 */
package com.elreto.klduanju

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.elreto.klduanju.task.SignInDialogFragment
import com.elreto.klduanju.uikit.CircleProgressBar
import com.elreto.klduanju.uikit.DraggableFrameLayout
import android.widget.ImageButton

class VideoActivity : AppCompatActivity() {

    private lateinit var progressBar:CircleProgressBar
    private lateinit var closeBtn:ImageButton
    private lateinit var container:DraggableFrameLayout
    /**
     * In seconds. It is multiplied by 1000 for the timer and divided by 60 for the dialog text, so
     * 600 becomes 600000 ms and "10 minutes".
     */
    private var rewardTime = 600  // seconds， 10分钟
    /**
     * This initial 30 is replaced in onCreate by the bar's maxProgress, which then serves as the
     * modulus in onTick.
     */
    private var maxProgress = 30 // seconds
    /**
     * Counts timer ticks, one per second, not milliseconds.
     */
    private var watchedTime = 0L//观察时间
    private var countDownTimer:CountDownTimer? = null
    /**
     * Fixed at true, so the close button is always shown.
     */
    private val isCloseBtnEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_circle_progress_layout)

        container = findViewById(R.id.progress_container)

        initProgressContainer(container)

        closeBtn = findViewById(R.id.circle_progress_close_button)
        // INVISIBLE keeps the container's layout space, and the timer keeps running while it is
        // hidden.
        closeBtn.setOnClickListener {
            container.visibility = View.INVISIBLE
        }
        if (isCloseBtnEnabled) {
            closeBtn.visibility = View.VISIBLE
        } else {
            closeBtn.visibility = View.INVISIBLE
        }
        progressBar = findViewById(R.id.circle_progress_bar)
        progressBar.setBackgroundColor(ContextCompat.getColor(this,R.color.circle_progress_bar_bg))
        progressBar.setProgressColor(ContextCompat.getColor(this,R.color.circle_progress_stroke))
        // Read before startTimer because onTick uses it as the modulus.
        maxProgress = progressBar.maxProgress.toInt()
        rewardTime = 600
        startTimer()

    }

    private fun initProgressContainer(draggableFrameLayout: DraggableFrameLayout) {
        val topMargin = draggableFrameLayout.paddingTop + draggableFrameLayout.minTopMargin
        // Deferred until after layout, so that the parent's width and this view's width are
        // measured values.
        draggableFrameLayout.post(object : Runnable {
            override fun run() {
                val parent = draggableFrameLayout.parent
                if (parent is ViewGroup) {
                    val parentWidth = parent.width
                    val viewWidth = draggableFrameLayout.width
                    // Example: a parent width of 1080, a view width of 200 and a minRightMargin of
                    // 20 give a leftMargin of 860, which leaves the view 20 px from the parent's
                    // right edge.
                    val leftMargin = parentWidth - viewWidth - draggableFrameLayout.minRightMargin
                    val lp = draggableFrameLayout.layoutParams as ViewGroup.MarginLayoutParams
                    lp.topMargin = topMargin
                    lp.leftMargin = leftMargin
                    draggableFrameLayout.layoutParams = lp
                }
            }
        })
    }
    private fun startTimer() {
        // 600 * 1000L = 600000 ms in total, ticking every 1000 ms.
        countDownTimer = object : CountDownTimer(rewardTime * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: with maxProgress 30, a watchedTime of 45 shows progress 15, so the ring
                // restarts every maxProgress ticks.
                watchedTime++
                progressBar.updateProgress((watchedTime%maxProgress).toFloat())
            }

            override fun onFinish() {
                // Fills the ring fully, whatever modulo position the last tick left.
                progressBar.updateProgress(maxProgress.toFloat())
                showRewardDialog()
            }
        }
        countDownTimer!!.start()
    }

    private fun showRewardDialog() {
        // 这里你可以显示一个对话框或通知告诉用户他们已经获得了奖励
        AlertDialog.Builder(this)
            .setTitle("Reward")
            .setMessage("You've watched for ${rewardTime / 60} minutes! Here's your reward: 100 coins.")
            .setPositiveButton("OK") { _, _ ->
                // 处理奖励或用户确认
            }
            .show()

    }
    //来自通知
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        //重新设置一下
        setIntent(intent)
        // Because setIntent ran above, a later getIntent returns this notification intent. A
        // missing or empty extra is ignored, and only "signin_reminder_notification" opens the
        // dialog.
        val msgType = intent.getStringExtra("msgtype")
        if (msgType != null && !TextUtils.isEmpty(msgType)) {
            if (msgType == "signin_reminder_notification") {
                SignInDialogFragment.newInstance(true, 888)
                    .show(this.supportFragmentManager, "SignInDialogFragment")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from showing a dialog on a destroyed activity.
        countDownTimer?.cancel()
    }
}
