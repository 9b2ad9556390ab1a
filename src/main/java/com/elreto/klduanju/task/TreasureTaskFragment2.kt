/*
 * Shows a draggable floating treasure chest that can be opened a limited number of times per day,
 * with a countdown between openings. Its state lives in SecurePreferences, not in the fragment:
 * today's open count, the last open time, the countdown's remaining milliseconds and a flag that
 * asks onResume to reload. onViewCreated calls init, which reads the stored countdown and resumes
 * it, and initView wires the chest click. A click checks readiness and the daily count, animates
 * the chest, stores the new count, shows a dialog and restarts the timer. Each timer tick saves
 * the remaining time, so the countdown survives the fragment being recreated.
 */
package com.elreto.klduanju.task

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.model.TaskServerResponse
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.uikit.DraggableFrameLayout
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.InfoTipDialog
import com.elreto.klduanju.views.OpenTreasureDialog
import java.util.Calendar
import java.util.Locale

class TreasureTaskFragment2 : Fragment() {
    /**
     * Guards init against running twice; onViewCreated clears it so a recreated view is set up
     * again.
     */
    private var isInited = false

    /**
     * Both flags are overwritten from the arguments in initView when arguments exist.
     */
    private var isHideCloseBtn = true
    private var isAdjustToCloseEdge = true

    private var remainingTimeInMillis: Long = 0L
    private lateinit var container: DraggableFrameLayout

    private lateinit var closeBtn: ImageButton

    /**
     * Openings counted for the current day; initRewardedTimes rereads it from preferences before
     * each click.
     */
    private var rewardedTimes = 0

    private var maxRewardTimes = 10

    /**
     * Cooldown in seconds; callers multiply by 1000, so a full wait is 300000 ms.
     */
    private var maxProgress = 300 // 计时器总时间（秒）

    /**
     * True only while the chest can be opened; false while the timer runs or once the daily limit
     * is reached.
     */
    internal var isRewardReady = true

    private var countDownTimer: CountDownTimer? = null

    internal lateinit var taskBar: TextView

    private lateinit var treasureBox: ImageView
    private val originalImageRes = R.drawable.elreto_treasure_box_pendant_icon // 原始图片资源
    private val openImageRes = R.drawable.elreto_treasure_box_open_middle  // 打开后的图片资源

    companion object {
        private const val TAG = "TreasureTaskFragment2"

        private const val TREASURE_OPEN_REMAINING_TIME = "treasure_open_remaining_time"
        private const val TREASURE_REWARDED_TIMES = "treasure_rewarded_times"
        private const val LAST_TREASURE_OPEN_TIME = "last_treasure_open_time"
        /**
         * Set to 0 by showRewardDialog and back to -1 by onResume, so onResume reloads the timer
         * once after each dialog.
         */
        private const val TREASURE_OPEN_PRE_REMAINING_TIME = "treasure_open_pre_remaining_time"

        const val HIDE_CLOSE_BTN = "hide_close_btn"

        const val ADJUST_TO_CLOSE_EDGE = "adjust_to_close_edge"

        /**
         * The flags are kept in the arguments bundle so they are restored when the system
         * recreates the fragment.
         */
        fun newInstance(isHideCloseBtn: Boolean, isAdjustToCloseEdge: Boolean): TreasureTaskFragment2 {
            val fragment = TreasureTaskFragment2()
            val bundle = Bundle()
            bundle.putBoolean(HIDE_CLOSE_BTN, isHideCloseBtn)
            bundle.putBoolean(ADJUST_TO_CLOSE_EDGE, isAdjustToCloseEdge)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.task_floating_treasure_task_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isInited = false
        init()
    }

    private fun init() {
        if (isInited) {
            return
        }


        try {
            // The fragment's view can be null here, in which case init does nothing and isInited
            // stays false.
            val view = view
            if (view != null) {
                // SecurePreferences has to be initialised before the reads below.
                if (!SecurePreferences.isInited()) SecurePreferences.init(requireContext())
                initView(view)

                remainingTimeInMillis = SecurePreferences.getLong(
                    TREASURE_OPEN_REMAINING_TIME, 0
                )
                // A positive stored value means an earlier countdown was interrupted; for example
                // 120000 ms resumes the timer at 02:00.
                if (remainingTimeInMillis > 0) {
                    isRewardReady = false
                    startTimer(remainingTimeInMillis)
                } else {
                    isRewardReady = true
                }
                isInited = true

            }

        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            Toast.makeText(
                requireContext(),
                "TreasureTaskFragment init exception with e = $e",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun initView(view: View) {
        if (arguments != null) {
            // getBoolean returns false for a missing key, not the true defaults of the fields.
            isHideCloseBtn = requireArguments().getBoolean(HIDE_CLOSE_BTN)
            isAdjustToCloseEdge = requireArguments().getBoolean(ADJUST_TO_CLOSE_EDGE)
        }
        container = view.findViewById(R.id.task_treasure_container)
        // Moves the container to the bottom-right corner once the layout has measured it.
        initProgressContainer(container)
        closeBtn = view.findViewById(R.id.task_treasure_close_button)
        closeBtn.setOnClickListener {
            // INVISIBLE hides the widget but keeps its layout space, and nothing here shows it
            // again.
            container.visibility = View.INVISIBLE
        }
        if (isHideCloseBtn) closeBtn.visibility = View.INVISIBLE
        else closeBtn.visibility = View.VISIBLE
        maxProgress = 300
        rewardedTimes = initRewardedTimes()
        taskBar = view.findViewById(R.id.task_treasure_take_coin)
        if (rewardedTimes >= maxRewardTimes) taskBar.text =
            getString(R.string.treasure_task_bar_finished_text)

        val onClickEvent = View.OnClickListener {
            // Reread on every click so that a change of day since the last opening resets the
            // count to 0.
            rewardedTimes = initRewardedTimes()
            // When the chest is not ready or the limit is reached, the dialog is shown with a
            // not-ready flag and nothing is stored.
            if (!isRewardReady || rewardedTimes >= maxRewardTimes) {
                OpenTreasureDialog(
                    requireContext(), rewardedTimes, 88, maxRewardTimes, 688, false
                ).show()
                return@OnClickListener
            }

            openTreasureChest()

            // The prefix increment stores the new count, for example 3 becomes 4.
            SecurePreferences.putInt(TREASURE_REWARDED_TIMES, ++rewardedTimes)
            // initRewardedTimes compares this time with the current time to decide whether the
            // count belongs to today.
            SecurePreferences.putLong(LAST_TREASURE_OPEN_TIME, Calendar.getInstance().timeInMillis)
            showRewardDialog()
            // With a limit of 10, the tenth opening leaves the count at 10, so no timer starts and
            // the finished text stays.
            if (rewardedTimes < maxRewardTimes) {
                isRewardReady = false
                startTimer(maxProgress * 1000L)
            } else {
                taskBar.text = getString(R.string.treasure_task_bar_finished_text)
                isRewardReady = false
            }

        }
        treasureBox = view.findViewById(R.id.task_treasure_box)
        container.setOnClickListener(onClickEvent)
    }

    /**
     * Codes 1 and 2 count as a successful claim; the view updates are posted to the activity's UI
     * thread, and activity!! requires the fragment to be attached.
     */
    fun onClaimTaskEventResult(result: TaskServerResponse) {
        if (result.code == 1
            || result.code == 2) {
            SecurePreferences.putInt(TREASURE_REWARDED_TIMES, ++rewardedTimes)
            SecurePreferences.putLong(LAST_TREASURE_OPEN_TIME, Calendar.getInstance().timeInMillis)
            activity!!.runOnUiThread {
                showRewardDialog()
                if (rewardedTimes < maxRewardTimes) {
                    isRewardReady = false
                    startTimer(maxProgress * 1000L)
                } else {
                    taskBar.text = getString(R.string.treasure_task_bar_finished_text)
                    isRewardReady = false
                }
            }
        } else if (result.code == -20) {
            OpenTreasureDialog(
                requireContext(), rewardedTimes, 88, maxRewardTimes, 688, false
            ).show()
        } else {
            InfoTipDialog(requireContext(), result.message, 3).show()
        }
    }

    /**
     * Returns the stored count when the last opening was on the same day, 0 after one or more
     * days, and maxRewardTimes for any other result, such as a negative difference; it also writes
     * the result into rewardedTimes.
     */
    private fun initRewardedTimes(): Int {
        val tempRewardedTimes = SecurePreferences.getInt(TREASURE_REWARDED_TIMES, 0)
        val lastTreasureOpenTime = SecurePreferences.getLong(LAST_TREASURE_OPEN_TIME, 0L)
        val currentTime = Calendar.getInstance().timeInMillis
        val days = TaskUtil.calculateDaysDifference(lastTreasureOpenTime, currentTime)
        if (days == 0) {
            rewardedTimes = tempRewardedTimes
            return tempRewardedTimes
        }
        if (days >= 1) {
            // Clear the number of reward times
            rewardedTimes = 0
            // Preferences are not cleared here; the stored count is overwritten at the next
            // opening.
            return 0
        }

        return maxRewardTimes
    }

    private fun startTimer(millisInFuture: Long) {
        try {


            // The old timer is cancelled first, so two timers never tick at once; a non-positive
            // duration falls back to the full cooldown.
            countDownTimer?.cancel()
            countDownTimer = object : CountDownTimer(
                if (millisInFuture > 0) millisInFuture else maxProgress * 1000L,
                1000
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    // Shows the remaining time as mm:ss once per second.
                    taskBar.text = formatMillisToMinutesAndSeconds(millisUntilFinished)

                    // Saving every tick lets init and onResume resume from the last second shown.
                    SecurePreferences.putLong(
                        TREASURE_OPEN_REMAINING_TIME, millisUntilFinished
                    )
                }

                override fun onFinish() {
                    try {

                        taskBar.text = getString(R.string.task_open_treasure_text)
                        isRewardReady = true
                        // Clearing the stored time to 0 makes the next init treat the chest as
                        // ready.
                        SecurePreferences.putLong(
                            TREASURE_OPEN_REMAINING_TIME, 0
                        )
                        showRewardTips()

                    } catch (e: Exception) {
                        ElretoLog.e(TAG, e.message)
                        Toast.makeText(
                            context, "TreasureTaskFragment2 startTimer with exception = ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.start()

        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            Toast.makeText(
                context, "TreasureTaskFragment2 startTimer with exception = ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }


    /**
     * Announces a ready chest twice, by a toast and by a system notification that opens
     * TaskCenterActivity.
     */
    internal fun showRewardTips() {
        try {

            Toast.makeText(
                requireContext(), "宝箱已经准备好,请到福利中心开启", Toast.LENGTH_LONG
            ).show()
            TaskUtil.sendRewardNotification(
                requireContext(),
                3000,
                300,
                "开宝箱领金币",
                "宝箱已经准备好，请到福利中心开启，领取金币",
                TaskCenterActivity::class.java
            )

        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            Toast.makeText(
                requireContext(),
                "TreasureTaskFragment showRewardTips exception with e = $e",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun showRewardDialog() {
        // Writing 0 raises the flag that the next onResume checks.
        SecurePreferences.putLong(
            TREASURE_OPEN_PRE_REMAINING_TIME, 0
        )
        OpenTreasureDialog(
            requireContext(),
            rewardedTimes,
            88,
            maxRewardTimes,
            688,
            isRewardReady
        ).show()
    }


    /**
     * post delays the work until after layout, when widths are known; the left margin becomes
     * parent width − view width − minRightMargin, for example 1080 − 200 − 20 = 860.
     */
    private fun initProgressContainer(draggableFrameLayout: DraggableFrameLayout) {
        draggableFrameLayout.post {
            val parentView = draggableFrameLayout.parent as? ViewGroup
            parentView?.let {
                val rightX =
                    it.width - draggableFrameLayout.width - draggableFrameLayout.minRightMargin
                // The bottom margin and minBottomMargin are both subtracted so the widget sits
                // above the bottom edge.
                val bottomY = it.height - draggableFrameLayout.height - ((draggableFrameLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) - draggableFrameLayout.minBottomMargin

                (draggableFrameLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    topMargin = bottomY
                    leftMargin = rightX
                    draggableFrameLayout.layoutParams = this
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {

            // The default of -1 means that only a dialog shown earlier triggers a reload.
            val preRemaining =
                SecurePreferences.getLong(TREASURE_OPEN_PRE_REMAINING_TIME, -1)
            if (preRemaining == 0L) {
                val view = view
                if (view != null) {
                    if (!SecurePreferences.isInited()) SecurePreferences.init(requireContext())
                    remainingTimeInMillis = SecurePreferences.getLong(
                        TREASURE_OPEN_REMAINING_TIME, 0
                    )
                    if (remainingTimeInMillis > 0) {
                        // initView runs again only when a countdown remains, which rebinds the
                        // click handler and the arguments.
                        initView(view)
                        isRewardReady = false
                        startTimer(remainingTimeInMillis)
                    } else {
                        isRewardReady = true
                    }
                    // Resetting to -1 limits the reload to once per dialog.
                    SecurePreferences.putLong(
                        TREASURE_OPEN_PRE_REMAINING_TIME, -1
                    )
                    isInited = true
                }
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            Toast.makeText(
                requireContext(),
                "TreasureTaskFragment onResume exception with e = $e",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }


    @Deprecated("")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from writing preferences and updating the text after the
        // fragment is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * Integer division truncates; for example 125500 ms gives 125 s, so 2 minutes and 5 seconds,
     * "02:05".
     */
    fun formatMillisToMinutesAndSeconds(millis: Long): String {
        val seconds = millis / 1000
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return formatTime(minutes.toInt(), remainingSeconds.toInt())
    }

    private fun formatTime(
        minutes: Int, seconds: Int, locale: Locale = Locale.getDefault()
    ): String {
        // Both fields are padded to two digits, and the digits follow the given locale.
        return String.format(locale, "%02d:%02d", minutes, seconds)
    }

    /**
     * The chest shows the open image while it spins 360° and scales up to 1.2 and back over 500
     * ms, then the end callback restores the closed image.
     */
    private fun openTreasureChest() {
        treasureBox.setImageResource(openImageRes)
        val rotationAnimator = ObjectAnimator.ofFloat(treasureBox, "rotation", 0f, 360f).apply {
            duration = 500 // 动画持续时间
        }
        val scaleXAnimator = ObjectAnimator.ofFloat(treasureBox, "scaleX", 1f, 1.2f, 1f).apply {
            duration = 500
        }
        val scaleYAnimator = ObjectAnimator.ofFloat(treasureBox, "scaleY", 1f, 1.2f, 1f).apply {
            duration = 500
        }

        // 创建动画集
        val animatorSet = AnimatorSet().apply {
            playTogether(rotationAnimator, scaleXAnimator, scaleYAnimator)
        }
        animatorSet.addListener(SimpleAnimatorListener {
            // 动画结束后恢复到原始状态
            treasureBox.setImageResource(originalImageRes)
        })
        animatorSet.start()
    }

    private fun restartOpenTreasureTask() {}

    /**
     * Adapts Animator.AnimatorListener to a single end callback; start, cancel and repeat are
     * ignored.
     */
    class SimpleAnimatorListener(private val onEnd: () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            onEnd()
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }
}
