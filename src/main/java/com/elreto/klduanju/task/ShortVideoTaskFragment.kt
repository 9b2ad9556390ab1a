/*
 * Runs a draggable floating progress ball that counts watching seconds with a CountDownTimer, adds
 * a minute of progress to ShortVideoTaskManager each time 60 seconds are counted, and updates the
 * reward label from the manager's progress nodes. The newInstance overloads store the flags in
 * arguments. onViewCreated runs init, which seeds watchedTime from the manager, binds views
 * through initView and starts the timer only if timerPause was already cleared. onResume and a
 * visible user hint go through handleTimerStateChange, which refreshes the label and restarts the
 * timer; onPause, hiding and onDestroy cancel it. A second is counted only while timerPause is
 * false and both isTaskTimerEnable and isCurrNodeClaimed are true.
 */
package com.elreto.klduanju.task

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.uikit.CircleProgressBar
import com.elreto.klduanju.uikit.DraggableFrameLayout
import com.elreto.klduanju.utils.ElretoLog

class ShortVideoTaskFragment : Fragment() {
    companion object{
        private const val TAG = "ShortVideoTaskFragment"
        const val HIDE_CLOSE_BTN = "hide_close_btn"
        const val ADJUST_TO_CLOSE_EDGE = "adjust_to_close_edge"
        const val TASK_REWARD_TIME = "task_reward_time"
        const val TASK_SOURCE_TAG = "task_source_tag"
        /**
         * rewardTimeInSeconds sets the countdown length, one tick per second, so 300 gives a
         * 300-tick run. A sourceTag other than "source_tag_short_video" turns off minute reporting
         * and the reward label.
         */
        fun newInstance(isHideCloseBtn: Boolean, isAdjustToCloseEdge: Boolean, rewardTimeInSeconds: Int, sourceTag: String = "source_tag_short_video") : ShortVideoTaskFragment{
            val args = Bundle()
            val fragment = ShortVideoTaskFragment()
            args.putBoolean(HIDE_CLOSE_BTN, isHideCloseBtn)
            args.putBoolean(ADJUST_TO_CLOSE_EDGE, isAdjustToCloseEdge)
            args.putInt(TASK_REWARD_TIME, rewardTimeInSeconds)
            args.putString(TASK_SOURCE_TAG, sourceTag)
            fragment.arguments = args
            return fragment
        }
        /**
         * No tag is stored here, so initView falls back to "source_tag_short_video" and this
         * fragment reports progress like the short video source.
         */
        fun newInstance(isHideCloseBtn: Boolean, isAdjustToCloseEdge: Boolean) : ShortVideoTaskFragment{
            val args = Bundle()
            val fragment = ShortVideoTaskFragment()
            args.putBoolean(HIDE_CLOSE_BTN, isHideCloseBtn)
            args.putBoolean(ADJUST_TO_CLOSE_EDGE, isAdjustToCloseEdge)
            fragment.arguments = args
            return fragment
        }

    }
    /**
     * Both defaults hold only when arguments is null, because initView overwrites them and
     * getBoolean returns false for an absent key.
     */
    private var isHideCloseBtn = true
    private var isAdjustToCloseEdge = true
    private lateinit var closeBtn : FrameLayout
    private lateinit var progressBar : CircleProgressBar
    /**
     * Length of one countdown run, in seconds.
     */
    private var rewardTime = 5*60
    /**
     * Replaced by the bar's own maxProgress in initView and used as the ring's modulus, so with 60
     * a watchedTime of 125 draws 5.
     */
    private var maxProgress = 60
    private lateinit var container: DraggableFrameLayout
    /**
     * Written back to ShortVideoTaskManager.watchedTime on every counted tick, so the total
     * carries over to the next fragment instance.
     */
    private var watchedTime = 0 //in seconds
    private lateinit var rewardedCountView: TextView
    private lateinit var rewardTipView: TextView
    private lateinit var coinBgView : ImageView
    /**
     * Only the exact value "source_tag_short_video" enables the reward label and progress
     * reporting.
     */
    private var sourceTag = ""
    /**
     * Once true, init returns at once; handleTimerStateChange also sets it when it makes the first
     * timer.
     */
    private var isInited = false
    /**
     * Set false when the current progress node has an unclaimed reward according to
     * isClaimedByProgress; while false, ticks do not count.
     */
    @get:JvmName("getIsCurrNodeClaimed")
    @set:JvmName("setIsCurrNodeClaimed")
    var isCurrNodeClaimed = true
    /**
     * Also blocks counting, and init and handleTimerStateChange start a timer only while it is
     * true.
     */
    @get:JvmName("getIsTaskTimerEnable")
    @set:JvmName("setIsTaskTimerEnable")
    var isTaskTimerEnable = true      //用于控制任务进度定时器终止
    /**
     * Stays null until the first startTimer; cancel does not clear it, so handleTimerStateChange
     * uses null to tell a first start from a restart.
     */
    private var countDownTimer : CountDownTimer? = null
    /**
     * Public so the host can clear it. init starts a timer only when it is false, but
     * handleTimerStateChange starts one regardless.
     */
    var timerPause = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.task_floating_task_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init needs view to be non-null, so it can only run from here or later.
        init()
    }

    private fun init() {
        if (isInited) {
            return
        }
        try {
            // If view is null nothing is bound and isInited stays false.
            view?.let {
                watchedTime = ShortVideoTaskManager.watchedTime
                initView(it)
                if (isTaskTimerEnable) {
                    // With timerPause still true no timer is made here; the later onResume path
                    // creates it.
                    if (!timerPause) {
                        // Cancels any earlier timer so two timers cannot tick together.
                        countDownTimer?.cancel()
                        startTimer()
                    }
                }
                isInited = true
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            // A failure is only shown in a toast, and isInited stays false.
            Toast.makeText(requireContext(), "ShortVideoTaskFragment init exception with e = $exception", Toast.LENGTH_LONG).show()
        }
    }

    private fun initView(aView: View){
        arguments?.let {
            this.isHideCloseBtn = it.getBoolean(HIDE_CLOSE_BTN)
            this.isAdjustToCloseEdge = it.getBoolean(ADJUST_TO_CLOSE_EDGE)
            // When the key is absent, as with the two-argument newInstance, the 5*60 default
            // stays.
            this.rewardTime = it.getInt(TASK_REWARD_TIME, this.rewardTime)
            this.sourceTag = it.getString(TASK_SOURCE_TAG, "source_tag_short_video")
        }
        // The container is placed before anything else is bound; its position is set after layout
        // through post.
        this.container = aView.findViewById(R.id.progress_container)
        initProgressContainer(this.container)
        this.closeBtn = aView.findViewById(R.id.circle_progress_close_framelayout)
        // Closing hides only the ball with INVISIBLE; the timer keeps running.
        this.closeBtn.setOnClickListener {
            this.container.visibility = View.INVISIBLE
        }
        if (isHideCloseBtn){
            closeBtn.visibility = View.INVISIBLE
        }else{
            closeBtn.visibility = View.VISIBLE
        }
        this.progressBar = aView.findViewById(R.id.circle_progress_bar)
        this.progressBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.circle_progress_bar_bg))
        this.progressBar.setProgressColor(ContextCompat.getColor(requireContext(), R.color.circle_progress_stroke))
        // Must be read before any updateProgress call so the modulus matches the bar's scale.
        this.maxProgress = this.progressBar.maxProgress.toInt()
        this.rewardedCountView = aView.findViewById(R.id.task_float_take_coin)
        // rewardedCountView and progressBar are already bound at this point, which
        // resumeRewardCountView needs; this call may also change isTaskTimerEnable before init
        // decides whether to start the timer.
        if (sourceTag == "source_tag_short_video"){
            resumeRewardCountView()
        }
        this.rewardTipView = aView.findViewById(R.id.task_float_coin_num)
        this.coinBgView = aView.findViewById(R.id.task_circle_coin_bg)
        // A tap on the ball, not only the close button, opens TaskCenterActivity.
        this.container.setOnClickListener{goTaskCenter()}
    }

    /**
     * Builds a new timer over the full rewardTime each call, so every restart begins a fresh run
     * while watchedTime keeps its count.
     */
    private fun startTimer() {
        try {
            countDownTimer = object: CountDownTimer(rewardTime*1000L, 1000){
                override fun onTick(millisUntilFinished: Long) {
                    // Counting requires all three flags; otherwise the tick only reaches the
                    // re-check below.
                    if (!timerPause && isTaskTimerEnable && isCurrNodeClaimed){
                        watchedTime++
                        ShortVideoTaskManager.watchedTime = watchedTime
                        progressBar.updateProgress((watchedTime % maxProgress).toFloat())
                        // Triggers on counted seconds, not timer time: at watchedTime 60, 120 and
                        // so on, 60 units are added to the manager.
                        if (watchedTime != 0 && watchedTime % 60 == 0 && sourceTag == "source_tag_short_video"){
                            val taskManager = ShortVideoTaskManager.getInstance(requireContext())
                            taskManager.updateTaskProgress(60)
                            // A node between 0 and the last node: an unclaimed reward stops
                            // counting until it is claimed.
                            if (taskManager.getCurrProgressNode() > 0 && taskManager.getCurrProgressNode() < taskManager.getMaxProgressNode()) {
                                if (!taskManager.isClaimedByProgress(taskManager.getCurrProgressNode())) {
                                    rewardedCountView.text = getString(R.string.floating_task_reward_tips)
                                    isCurrNodeClaimed = false
                                } else {
                                    isCurrNodeClaimed = true
                                    // Coins per unit of progress are spread over the gap to the
                                    // next node. With a reward of 30, nodes 60 and 120 and
                                    // progress 90, step 60 gives 0.5 each, relative 30, and 15 is
                                    // shown.
                                    val step = taskManager.getNextProgressNode() - taskManager.getCurrProgressNode()
                                    if (step > 0) {
                                        val eachProgressCoins = taskManager.getCountdownRewardCount().toFloat() / step
                                        val relativeProgress = taskManager.getCurrProgress() - taskManager.getCurrProgressNode()
                                        // A negative relative progress leaves the label unchanged.
                                        if (relativeProgress > 0) {
                                            val increaseCoins = Math.round(eachProgressCoins * relativeProgress)
                                            rewardedCountView.text = getString(R.string.floating_task_reward_increase_count, increaseCoins.toString())
                                        } else if (relativeProgress == 0) {
                                            rewardedCountView.text = getString(R.string.short_video_task_reward_coming_tips)
                                        }
                                    }
                                }
                                // In this branch, counting goes on only while the node is claimed.
                                isTaskTimerEnable = isCurrNodeClaimed
                            } else if (taskManager.getCurrProgressNode() == taskManager.getMaxProgressNode()) {
                                if (!taskManager.isClaimedByProgress(taskManager.getCurrProgressNode())) {
                                    rewardedCountView.text = getString(R.string.floating_task_reward_tips)
                                    isCurrNodeClaimed = false
                                } else {
                                    rewardedCountView.text = getString(R.string.floating_task_reward_finished_tips)
                                    isCurrNodeClaimed = true
                                }
                                isTaskTimerEnable = false
                            } else if (taskManager.getCurrProgressNode() == 0) {
                                isCurrNodeClaimed = true
                                isTaskTimerEnable = true
                                if (taskManager.getCurrProgress() < taskManager.getMaxProgressNode()) {
                                    val step = taskManager.getNextProgressNode() - taskManager.getCurrProgressNode()
                                    if (step > 0) {
                                        val eachProgressCoins = taskManager.getCountdownRewardCount().toFloat() / step
                                        val relativeProgress = taskManager.getCurrProgress() - taskManager.getCurrProgressNode()
                                        if (relativeProgress > 0) {
                                            val increaseCoins = Math.round(eachProgressCoins * relativeProgress)
                                            rewardedCountView.text = getString(R.string.floating_task_reward_increase_count, increaseCoins.toString())
                                        } else if (relativeProgress == 0) {
                                            rewardedCountView.text = getString(R.string.short_video_task_reward_coming_tips)
                                        }
                                    }
                                } else {
                                    rewardedCountView.text = getString(R.string.floating_task_reward_finished_tips)
                                    isCurrNodeClaimed = true
                                    isTaskTimerEnable = false
                                    // Inside the object this is CountDownTimer.cancel, stopping
                                    // this timer from its own tick.
                                    cancel()
                                }
                            }
                        }
                    }
                    // Integer division already floors, so 59999 ms gives 59, and the rounding
                    // keeps that value.
                    val secondsLeft = Math.round((millisUntilFinished / 1000).toFloat())
                    // Runs on every tick, even while paused, but only when counting is blocked and
                    // the remaining seconds are a multiple of 60. It re-reads the manager so that
                    // a claim made elsewhere lets counting resume.
                    if ((!isCurrNodeClaimed || !isTaskTimerEnable) && secondsLeft % 60 == 0 && sourceTag == "source_tag_short_video") {
                        val taskManager = ShortVideoTaskManager.getInstance(requireContext())
                        if (taskManager.getCurrProgressNode() == taskManager.getMaxProgressNode()) {
                            if (!taskManager.isClaimedByProgress(taskManager.getCurrProgressNode())) {
                                // The timer flag is turned back on, but isCurrNodeClaimed being
                                // false still blocks counting.
                                isCurrNodeClaimed = false
                                isTaskTimerEnable = true
                            } else {
                                rewardedCountView.text = getString(R.string.floating_task_reward_finished_tips)
                                isCurrNodeClaimed = true
                                isTaskTimerEnable = false
                                cancel()
                            }
                        } else if (taskManager.getCurrProgressNode() > 0 && taskManager.getCurrProgressNode() < taskManager.getMaxProgressNode()) {
                            if (!taskManager.isClaimedByProgress(taskManager.getCurrProgressNode())) {
                                isTaskTimerEnable = false
                            } else {
                                isCurrNodeClaimed = true
                                isTaskTimerEnable = true
                            }
                        } else if (taskManager.getCurrProgressNode() == 0) {
                            isCurrNodeClaimed = true
                            isTaskTimerEnable = true
                            if (taskManager.getCurrProgress() < taskManager.getMaxProgressNode()) {
                                val step = taskManager.getNextProgressNode() - taskManager.getCurrProgressNode()
                                if (step > 0) {
                                    val eachProgressCoins = taskManager.getCountdownRewardCount().toFloat() / step
                                    val relativeProgress = taskManager.getCurrProgress() - taskManager.getCurrProgressNode()
                                    if (relativeProgress > 0) {
                                        val increaseCoins = Math.round(eachProgressCoins * relativeProgress)
                                        rewardedCountView.text = getString(R.string.floating_task_reward_increase_count, increaseCoins.toString())
                                    } else if (relativeProgress == 0) {
                                        rewardedCountView.text = getString(R.string.short_video_task_reward_coming_tips)
                                    }
                                }
                            } else {
                                rewardedCountView.text = getString(R.string.floating_task_reward_finished_tips)
                                isCurrNodeClaimed = true
                                isTaskTimerEnable = false
                                cancel()
                            }
                        }
                    }

                }

                override fun onFinish() {
                    // The ring is drawn full and the claim tip shown; nothing restarts the timer
                    // until handleTimerStateChange runs again.
                    progressBar.updateProgress(maxProgress.toFloat())
                    rewardedCountView.text = getString(R.string.floating_task_reward_tips)
                    // timerPause starts true, so ticks do not count until the caller clears it;
                    // the host's pause is kept here.
                    isTaskTimerEnable = true
                }
            }
            countDownTimer?.start()
        } catch (e: Exception) {
            // Errors are logged and shown in a toast; countDownTimer may keep a timer that never
            // started.
            ElretoLog.e(TAG, e.message)
            Toast.makeText(context, "ShortVideoTaskFragment startTimer with exception = ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 设置初始悬浮球位置
     */
    private fun initProgressContainer(draggableFrameLayout: DraggableFrameLayout) {
        // Read before layout, falling back to 0 when the params are not margin params.
        val topMargin = (draggableFrameLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val initialTop = topMargin + draggableFrameLayout.getMinTopMargin()
        // Posted so that widths are measured. For example, parent 1080, ball 150 and min right
        // margin 20 give a leftMargin of 910, which puts the ball at the right edge.
        draggableFrameLayout.post {
            // 设置初始位置（右侧）
            (draggableFrameLayout.parent as? ViewGroup)?.let { parent ->
                val initialRight = parent.width - draggableFrameLayout.width - draggableFrameLayout.getMinRightMargin()
                // 设置初始的topMargin 和 leftMargin
                val lp = draggableFrameLayout.layoutParams as ViewGroup.MarginLayoutParams
                lp.topMargin = initialTop
                lp.leftMargin = initialRight
                draggableFrameLayout.layoutParams = lp
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips work while the fragment is not attached, because the restart uses requireContext.
        if (isAdded){
            handleTimerStateChange()
        }
    }

    override fun onPause() {
        super.onPause()
        // The timer is only cancelled, not cleared, so the next resume takes the restart branch.
        countDownTimer?.apply {
            cancel()
        }
    }

    /**
     * Lets a host that toggles visibility pause counting: showing restarts the timer and hiding
     * cancels it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isAdded){
            if (isVisibleToUser){
                handleTimerStateChange()
            }else{
                countDownTimer?.cancel()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks that would otherwise touch views after the fragment is gone.
        countDownTimer?.cancel()
    }

    /**
     * The label is refreshed first in both branches because resumeRewardCountView sets
     * isTaskTimerEnable, which decides whether a timer starts.
     */
    private fun handleTimerStateChange(){
        try {
            if (countDownTimer == null){
                view?.let {
                    resumeRewardCountView()
                    if (isTaskTimerEnable) {
                        startTimer()
                    }
                    // Marks setup done even when init never ran, so a later init returns early.
                    isInited = true
                }
            }else{
                view?.let {
                    resumeRewardCountView()
                    if (isTaskTimerEnable) {
                        // Each restart cancels and replaces the timer, beginning a full rewardTime
                        // run again.
                        countDownTimer?.cancel()
                        startTimer()
                    }
                }
            }
        }catch (exception: Exception){
            // Errors are logged and shown in a toast, and the timer state is left as it was.
            ElretoLog.e(TAG, "ShortVideoTaskFragment onResume with exception = ${exception.message}")
            Toast.makeText(requireContext(), "ShortVideoTaskFragment onResume exception with e = $exception", Toast.LENGTH_LONG).show()
        }
    }

    private fun goTaskCenter() {
        startActivity(Intent(requireContext(), TaskCenterActivity::class.java))
    }

    /**
     * Applies once the same node rules the tick uses, and also redraws the ring from watchedTime.
     * Exceptions, such as views not yet bound, are only logged.
     */
    private fun resumeRewardCountView() {
        try {
            val taskManager = ShortVideoTaskManager.getInstance(requireContext())
            if (taskManager.getCurrProgressNode() > 0 && taskManager.getCurrProgressNode() < taskManager.getMaxProgressNode()) {
                if (!taskManager.isClaimedByProgress(taskManager.getCurrProgressNode())) {
                    rewardedCountView.text = getString(R.string.floating_task_reward_tips)
                    isCurrNodeClaimed = false
                } else {
                    isCurrNodeClaimed = true
                    val step = taskManager.getNextProgressNode() - taskManager.getCurrProgressNode()
                    if (step > 0) {
                        val eachProgressCoins = taskManager.getCountdownRewardCount().toFloat() / step
                        val relativeProgress = taskManager.getCurrProgress() - taskManager.getCurrProgressNode()
                        if (relativeProgress > 0) {
                            val increaseCoins = Math.round(eachProgressCoins * relativeProgress)
                            rewardedCountView.text = getString(R.string.floating_task_reward_increase_count, increaseCoins.toString())
                        } else if (relativeProgress == 0) {
                            rewardedCountView.text = getString(R.string.short_video_task_reward_coming_tips)
                        }
                        // The ring is redrawn only when the gap to the next node is positive.
                        progressBar.updateProgress((watchedTime % maxProgress).toFloat())
                    }
                }
                // A middle-node label refresh leaves the timer enabled only if the node is
                // claimed.
                isTaskTimerEnable = isCurrNodeClaimed
            } else if (taskManager.getCurrProgressNode() == taskManager.getMaxProgressNode()) {
                if (!taskManager.isClaimedByProgress(taskManager.getCurrProgressNode())) {
                    rewardedCountView.text = getString(R.string.floating_task_reward_tips)
                    isCurrNodeClaimed = false
                    // Unlike the tick branch, an unclaimed last node keeps the timer flag on;
                    // counting is still blocked by isCurrNodeClaimed.
                    isTaskTimerEnable = true
                } else {
                    rewardedCountView.text = getString(R.string.floating_task_reward_finished_tips)
                    isCurrNodeClaimed = true
                    isTaskTimerEnable = false
                    // Once the last node is claimed, the countdown stops here as well as inside
                    // the tick.
                    countDownTimer?.cancel()
                }
            } else if (taskManager.getCurrProgressNode() == 0) {
                // Before the first node, both flags are forced on so counting can proceed.
                isCurrNodeClaimed = true
                isTaskTimerEnable = true
                if (taskManager.getCurrProgress() < taskManager.getMaxProgressNode()) {
                    val step = taskManager.getNextProgressNode() - taskManager.getCurrProgressNode()
                    if (step > 0) {
                        val eachProgressCoins = taskManager.getCountdownRewardCount().toFloat() / step
                        val relativeProgress = taskManager.getCurrProgress() - taskManager.getCurrProgressNode()
                        if (relativeProgress > 0) {
                            val increaseCoins = Math.round(eachProgressCoins * relativeProgress)
                            rewardedCountView.text = getString(R.string.floating_task_reward_increase_count, increaseCoins.toString())
                        } else if (relativeProgress == 0) {
                            rewardedCountView.text = getString(R.string.short_video_task_reward_coming_tips)
                        }
                        progressBar.updateProgress((watchedTime % maxProgress).toFloat())
                    }
                } else {
                    rewardedCountView.text = getString(R.string.floating_task_reward_finished_tips)
                    isCurrNodeClaimed = true
                    isTaskTimerEnable = false
                    // Progress has reached the last node, so the task is finished and no timer is
                    // restarted, because isTaskTimerEnable is now false.
                    countDownTimer?.cancel()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ElretoLog.d(TAG, e.message)
        }
    }
}
