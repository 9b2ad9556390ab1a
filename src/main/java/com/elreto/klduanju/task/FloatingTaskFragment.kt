/*
 * Shows a draggable floating circle whose progress bar fills once per 60 counted seconds, plus a
 * text line driven by progress data from WatchDuanjuManager. A CountDownTimer ticking every second
 * adds to watchedTime and saves it through WatchDuanjuManager.setWatchedTime. At each multiple of
 * 60, for the watch source tag only, it reports 60 to updateTaskProgress and reads the current,
 * next and maximum progress nodes to pick the text and decide whether counting goes on. Counting
 * is gated by three flags: timerPause set by the host, plus isTaskTimerEnable and
 * isCurrNodeClaimed, which can also be set from outside and are recomputed by
 * resumeRewardCountView. onResume and becoming visible rebuild the timer through
 * handleTimerStateChange; onPause, becoming hidden and onDestroy cancel it.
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

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.uikit.CircleProgressBar
import com.elreto.klduanju.uikit.DraggableFrameLayout
import com.elreto.klduanju.utils.ElretoLog
import com.google.gson.Gson

class FloatingTaskFragment : Fragment() {
    /**
     * Keys under which newInstance stores the arguments that initView reads back.
     */
    companion object {
        private const val TAG: String = "FloatingTaskFragment"
        const val TASK_REWARD_TIME = "task_reward_time"
        const val ADJUST_TO_CLOSE_EDGE: String = "adjust_to_close_edge"
        const val HIDE_CLOSE_BTN: String = "hide_close_btn"
        const val TASK_SOURCE_TAG: String = "task_source_tag"

        /**
         * Builds a fragment without a reward time or source tag. initView then keeps the
         * 300-second run length and falls back to the watch source tag, which turns on
         * manager-driven reward text.
         */
        fun newInstance(
            isHideCloseBtn: Boolean,
            isAdjustToCloseEdge: Boolean
        ): FloatingTaskFragment {
            val fragment = FloatingTaskFragment()
            val args = Bundle()
            args.putBoolean(HIDE_CLOSE_BTN, isHideCloseBtn)
            args.putBoolean(ADJUST_TO_CLOSE_EDGE, isAdjustToCloseEdge)
            fragment.arguments = args
            return fragment
        }

        /**
         * rewardTimeInSeconds sets how long each timer run lasts before onFinish. sourceTag
         * decides whether ticks report to WatchDuanjuManager; only the default tag does.
         */
        fun newInstance(
            isHideCloseBtn: Boolean,
            isAdjustToCloseEdge: Boolean,
            rewardTimeInSeconds: Int,
            sourceTag: String = "source_tag_watch_duanju"
        ): FloatingTaskFragment {
            val fragment = FloatingTaskFragment()
            val args = Bundle()
            args.putBoolean(HIDE_CLOSE_BTN, isHideCloseBtn)
            args.putBoolean(ADJUST_TO_CLOSE_EDGE, isAdjustToCloseEdge)
            args.putInt(TASK_REWARD_TIME, rewardTimeInSeconds)
            args.putString(TASK_SOURCE_TAG, sourceTag)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Guards init so views and listeners are bound once per view. onViewCreated clears it for each
     * new view, and handleTimerStateChange sets it after starting the first timer.
     */
    private var isInited: Boolean = false

    /**
     * Counted seconds. init loads this from WatchDuanjuManager and every counted tick saves it
     * back, so the count carries over to a new view or fragment.
     */
    private var watchedTime: Int = 0

    /**
     * These defaults apply only when the fragment has no arguments bundle; otherwise initView
     * overwrites them.
     */
    private var isHideCloseBtn: Boolean = true
    private var isAdjustToCloseEdge: Boolean = true
    /**
     * Length of one timer run in seconds. The default 300 gives a 300000 ms CountDownTimer with
     * 1000 ms ticks.
     */
    private var rewardTime: Int = 300

    private lateinit var container: DraggableFrameLayout
    private lateinit var progressBar: CircleProgressBar
    /**
     * Seconds per full turn of the bar: the drawn progress is watchedTime modulo this value, so
     * with 60, watchedTime 125 draws 5. initView reassigns it.
     */
    private var maxProgress: Int = 60
    private lateinit var closeBtn: FrameLayout
    private lateinit var rewardedCountView: TextView
    private lateinit var rewardTipView: TextView
    private lateinit var coinBgView: ImageView

    /**
     * Null until the first startTimer. Each restart builds a new instance, so any old one is
     * cancelled first; otherwise two timers would both add to watchedTime.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * False while the current progress node waits to be claimed. Ticks stop counting until a
     * re-check finds the claim.
     */
    private var isCurrNodeClaimed: Boolean = true
    /**
     * False when counting should stop for the current node or because the last node is done.
     * handleTimerStateChange starts a timer only while this is true.
     */
    private var isTaskTimerEnable: Boolean = true

    /**
     * Only the value source_tag_watch_duanju makes initView and the ticks consult
     * WatchDuanjuManager's progress nodes; other tags just count seconds and move the bar.
     */
    private var sourceTag: String = ""

    /**
     * Set by the host to pause counting. It starts true, so a timer can run without counting until
     * the host clears it, and init starts a timer only when it is already false.
     */
    var timerPause: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.task_floating_task_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new view needs its fields and listeners bound again.
        isInited = false
        init()
    }

    /**
     * Loads the saved watch time, binds the views and, when counting is enabled and not paused,
     * replaces any running timer with a new one. isInited becomes true only after all of this
     * succeeds. An exception leaves it false and shows a long toast with the exception text.
     */
    private fun init() {
        if (isInited) return
        try {
            view?.let {
                // Loaded before initView, because resumeRewardCountView (called from there) draws
                // the bar from this count.
                watchedTime = WatchDuanjuManager.getWatchedTime()
                initView(it)
                if (isTaskTimerEnable && !timerPause) {
                    countDownTimer?.cancel()
                    startTimer()
                }
                isInited = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                requireContext(),
                "FloatingTaskFragment init exception with e = $e",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Reads the arguments, positions the draggable container, configures the close button and bar
     * colours, sets the first reward text and wires the tap handler. progressBar must be assigned
     * before rewardedCountView's branch runs, because resumeRewardCountView updates both.
     */
    private fun initView(view: View) {
        arguments?.let {
            isHideCloseBtn = it.getBoolean(HIDE_CLOSE_BTN)
            isAdjustToCloseEdge = it.getBoolean(ADJUST_TO_CLOSE_EDGE)
            // Arguments from the two-argument newInstance carry no reward time, so the 300 default
            // is kept.
            rewardTime = it.getInt(TASK_REWARD_TIME, rewardTime)
            // A missing tag falls back to the watch source, matching the newInstance default.
            sourceTag = it.getString(TASK_SOURCE_TAG, "source_tag_watch_duanju")
        }
        // initProgressContainer runs before layout and defers the horizontal placement until sizes
        // are known.
        container = view.findViewById<DraggableFrameLayout>(R.id.progress_container).apply {
            initProgressContainer(this)
        }

        closeBtn = view.findViewById<FrameLayout>(R.id.circle_progress_close_framelayout).apply {
            // Hides the whole circle while keeping its space in the layout. The timer is not
            // touched, so seconds keep counting.
            setOnClickListener {
                container.visibility = View.INVISIBLE
            }

            if (isHideCloseBtn) {
                visibility = View.INVISIBLE
            } else {
                visibility = View.VISIBLE
            }
        }

        progressBar = view.findViewById<CircleProgressBar>(R.id.circle_progress_bar).apply {
            setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.circle_progress_bar_bg
                )
            )
            setProgressColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.circle_progress_stroke
                )
            )
            // The left side names the fragment's field explicitly because, inside apply, an
            // unqualified name is looked up on the progress bar first.
            this@FloatingTaskFragment.maxProgress = maxProgress.toInt()
        }

        rewardedCountView = view.findViewById(R.id.task_float_take_coin)
        // For the watch source, a brand-new task (node 0 and progress 0) only shows the coming
        // text. Any other state goes through the full classification, which may turn counting off.
        if (sourceTag == "source_tag_watch_duanju") {
            val currProgressNode = WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode()
            val currProgress = WatchDuanjuManager.getInstance(requireContext()).getCurrProgress()
            if (currProgressNode == 0 && currProgress == 0) {
                rewardedCountView.setText(getString(R.string.floating_task_reward_coming_tips))
            } else {
                resumeRewardCountView()
            }
        }

        rewardTipView = view.findViewById(R.id.task_float_coin_num)

        coinBgView = view.findViewById(R.id.task_circle_coin_bg)

        // Opens the task center, passing the playing drama along when there is one.
        container.setOnClickListener {
            goTaskCenter()
        }
    }

    /**
     * Each tick first counts a second when no gate blocks it; every 60th counted second advances
     * the manager's progress and reclassifies the current node. Then, while a flag blocks
     * counting, the tick re-reads the claim state whenever the whole seconds left are a multiple
     * of 60. A failure while building the timer is logged and shown as a toast.
     */
    private fun startTimer() {
        try {
            countDownTimer = object : CountDownTimer(rewardTime * 1000L, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // All three gates must allow counting. A paused tick skips this block but
                    // still reaches the re-check below, which acts only when one of the two flags
                    // blocks.
                    if (!timerPause && isTaskTimerEnable && isCurrNodeClaimed) {
                        ++watchedTime
                        WatchDuanjuManager.setWatchedTime(watchedTime)
                        // The bar restarts at each multiple of maxProgress: with 60, counted
                        // second 61 draws 1.
                        progressBar.updateProgress((watchedTime % maxProgress).toFloat())
                        // One reporting step per 60 counted seconds: watchedTime 120 reports 60 to
                        // updateTaskProgress, while 119 and 121 do not.
                        if (watchedTime != 0 && watchedTime % 60 == 0) {
                            if (sourceTag == "source_tag_watch_duanju") {
                                WatchDuanjuManager.getInstance(requireContext()).updateTaskProgress(60)
                                // Current node between 0 and the maximum, both exclusive. An
                                // unclaimed node shows the claim text and stops counting. A
                                // claimed node shows the partial reward earned toward the next
                                // node.
                                if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() > 0
                                    && WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() < WatchDuanjuManager.getInstance(
                                        requireContext()
                                    ).getMaxProgressNode()
                                ) {
                                    if (!WatchDuanjuManager.getInstance(requireContext())
                                            .isClaimedByProgress(
                                                WatchDuanjuManager.getInstance(
                                                    requireContext()
                                                ).getCurrProgressNode()
                                            )
                                    ) {
                                        rewardedCountView.setText(getString(R.string.floating_task_reward_tips))
                                        isCurrNodeClaimed = false
                                    } else {
                                        isCurrNodeClaimed = true
                                        // stride first holds the gap to the next node and is then
                                        // reused for the progress past the current node. A gap of
                                        // zero or less skips the text update and leaves the old
                                        // text.
                                        var stride = WatchDuanjuManager.getInstance(
                                            requireContext()
                                        ).getNextProgressNode() - WatchDuanjuManager.getInstance(
                                            requireContext()
                                        ).getCurrProgressNode()
                                        if (stride > 0) {
                                            // Reward per unit of progress toward the next node.
                                            // With nodes 10 and 20 and a countdown reward of 50
                                            // this is 5.0, so progress 13 shows round(3 × 5.0) =
                                            // 15, and progress exactly 10 shows the coming text.
                                            val perShareRewardCount =
                                                WatchDuanjuManager.getInstance(requireContext()).getCountdownRewardCount()
                                                    .toFloat() / stride.toInt()
                                            stride =
                                                WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() - WatchDuanjuManager.getInstance(
                                                    requireContext()
                                                ).getCurrProgressNode()
                                            if (stride > 0) {
                                                val increaseRewardCount = Math.round(
                                                    stride * perShareRewardCount
                                                ).toString()
                                                rewardedCountView.setText(
                                                    getString(
                                                        R.string.floating_task_reward_increase_count,
                                                        increaseRewardCount
                                                    )
                                                )
                                            } else if (stride == 0) {
                                                rewardedCountView.setText(getString(R.string.floating_task_reward_coming_tips))
                                            }
                                        }
                                    }

                                    // Counting continues only while this node is claimed. An
                                    // unclaimed node therefore halts counting until the re-check
                                    // below sees the claim.
                                    isTaskTimerEnable = isCurrNodeClaimed
                                } else if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() == WatchDuanjuManager.getInstance(
                                        requireContext()
                                    ).getMaxProgressNode()
                                ) {
                                    // At the last node counting always stops. If unclaimed, the
                                    // claim text is shown; if claimed, the finished text.
                                    if (!WatchDuanjuManager.getInstance(requireContext())
                                            .isClaimedByProgress(
                                                WatchDuanjuManager.getInstance(
                                                    requireContext()
                                                ).getCurrProgressNode()
                                            )
                                    ) {
                                        rewardedCountView.setText(getString(R.string.floating_task_reward_tips))
                                        isCurrNodeClaimed = false
                                    } else {
                                        rewardedCountView.setText(getString(R.string.floating_task_reward_finished_tips))
                                        isCurrNodeClaimed = true
                                    }
                                    isTaskTimerEnable = false
                                } else if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() == 0) {
                                    isCurrNodeClaimed = true
                                    isTaskTimerEnable = true
                                    if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() < WatchDuanjuManager.getInstance(
                                            requireContext()
                                        ).getMaxProgressNode()
                                    ) {
                                        val stride =
                                            WatchDuanjuManager.getInstance(requireContext()).getNextProgressNode() - WatchDuanjuManager.getInstance(
                                                requireContext()
                                            ).getCurrProgressNode()
                                        if (stride > 0) {
                                            val perShareRewardCount =
                                                WatchDuanjuManager.getInstance(requireContext()).getCountdownRewardCount()
                                                    .toFloat() / stride.toInt()
                                            val stride =
                                                WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() - WatchDuanjuManager.getInstance(
                                                    requireContext()
                                                ).getCurrProgressNode()
                                            if (stride > 0) {
                                                val increaseRewardCount = Math.round(
                                                    stride * perShareRewardCount
                                                ).toString()
                                                rewardedCountView.setText(
                                                    getString(
                                                        R.string.floating_task_reward_increase_count,
                                                        increaseRewardCount
                                                    )
                                                )
                                            } else if (stride == 0) {
                                                rewardedCountView.setText(getString(R.string.floating_task_reward_coming_tips))
                                            }
                                        }
                                    } else {
                                        rewardedCountView.setText(getString(R.string.floating_task_reward_finished_tips))
                                        isCurrNodeClaimed = true
                                        isTaskTimerEnable = false
                                        // cancel inside the timer object stops this
                                        // CountDownTimer, so no further ticks or onFinish follow.
                                        cancel()
                                    }
                                }
                            }
                        }
                    }

                    // While counting is blocked, re-check the claim state once every 60 seconds
                    val leftSec =
                        kotlin.math.round((millisUntilFinished / 1000).toFloat()).toInt()
                    // millisUntilFinished / 1000 is integer division before the rounding, so
                    // 120999 ms gives 120 and qualifies. The re-check runs only for the watch
                    // source.
                    if ((!isCurrNodeClaimed || !isTaskTimerEnable) && leftSec % 60 == 0) {
                        if (sourceTag == "source_tag_watch_duanju") {
                            // At the last node, a claim ends the task and cancels the timer.
                            // Without one, isTaskTimerEnable goes back to true, but
                            // isCurrNodeClaimed false still blocks counting.
                            if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() == WatchDuanjuManager.getInstance(
                                    requireContext()
                                ).getMaxProgressNode()
                            ) {
                                if (WatchDuanjuManager.getInstance(requireContext())
                                        .isClaimedByProgress(
                                            WatchDuanjuManager.getInstance(
                                                requireContext()
                                            ).getCurrProgressNode()
                                        )
                                ) {
                                    rewardedCountView.setText(getString(R.string.floating_task_reward_finished_tips))
                                    isCurrNodeClaimed = true
                                    isTaskTimerEnable = false
                                    cancel()
                                } else {
                                    isCurrNodeClaimed = false
                                    isTaskTimerEnable = true
                                }
                            } else if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() > 0
                                && WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() < WatchDuanjuManager.getInstance(
                                    requireContext()
                                ).getMaxProgressNode()
                            ) {
                                // Between nodes, a claim found here re-enables both flags so the
                                // next tick counts again. Without a claim, counting stays off.
                                if (WatchDuanjuManager.getInstance(requireContext())
                                        .isClaimedByProgress(
                                            WatchDuanjuManager.getInstance(
                                                requireContext()
                                            ).getCurrProgressNode()
                                        )
                                ) {
                                    isCurrNodeClaimed = true
                                    isTaskTimerEnable = true
                                } else {
                                    isTaskTimerEnable = false
                                }
                            } else if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() == 0) {
                                // Same node-0 handling as the counting path: counting is allowed
                                // and the text refreshed, or the task is finished once progress
                                // has reached the maximum node.
                                isCurrNodeClaimed = true
                                isTaskTimerEnable = true
                                if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() < WatchDuanjuManager.getInstance(
                                        requireContext()
                                    ).getMaxProgressNode()
                                ) {
                                    val stride =
                                        WatchDuanjuManager.getInstance(requireContext()).getNextProgressNode() - WatchDuanjuManager.getInstance(
                                            requireContext()
                                        ).getCurrProgressNode()
                                    if (stride > 0) {
                                        val perShareRewardCount =
                                            WatchDuanjuManager.getInstance(requireContext()).getCountdownRewardCount()
                                                .toFloat() / stride.toInt()
                                        val stride =
                                            WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() - WatchDuanjuManager.getInstance(
                                                requireContext()
                                            ).getCurrProgressNode()
                                        if (stride > 0) {
                                            val increaseRewardCount = Math.round(
                                                stride * perShareRewardCount
                                            ).toString()
                                            rewardedCountView.setText(
                                                getString(
                                                    R.string.floating_task_reward_increase_count,
                                                    increaseRewardCount
                                                )
                                            )
                                        } else if (stride == 0) {
                                            rewardedCountView.setText(getString(R.string.floating_task_reward_coming_tips))
                                        }
                                    }
                                } else {
                                    rewardedCountView.setText(getString(R.string.floating_task_reward_finished_tips))
                                    isCurrNodeClaimed = true
                                    isTaskTimerEnable = false
                                    cancel()
                                }
                            }
                        }
                    }
                }

                // Runs only when a full rewardTime run elapses without cancel. It draws the bar
                // full and sets the claim text whatever the node state is.
                override fun onFinish() {
                    progressBar.updateProgress(maxProgress.toFloat())
                    rewardedCountView.setText(getString(R.string.floating_task_reward_tips))
                    // Leaves counting enabled so the next handleTimerStateChange starts a timer.
                    // The host's pause is kept. onFinish itself does not restart anything.
                    isTaskTimerEnable = true
                }
            }
            countDownTimer?.start()
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            Toast.makeText(
                context,
                "FloatingTaskFragment startTimer with exception = ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun showRewardDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("Reward")
            .setMessage("You've watched for 1 minutes! Here's your reward: 100 coins.")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Places the circle at the top right of its parent. The top margin comes straight from the
     * current layout params plus the view's minimum top margin. The left margin waits for post
     * because the parent and view widths are known only after layout. Example: a 1080 px parent, a
     * 200 px circle and a 30 px minimum right margin give a left margin of 850.
     */
    private fun initProgressContainer(dragFrame: DraggableFrameLayout) {
        val marginLayoutParams =
            dragFrame.layoutParams as? ViewGroup.MarginLayoutParams
        val initialMarginTop =
            (marginLayoutParams?.topMargin ?: 0) + dragFrame.getMinTopMargin()
        dragFrame.post {
            // With no ViewGroup parent, the circle is left where it is.
            val parentContainer = dragFrame.parent as? ViewGroup ?: return@post

            val parentWidth = parentContainer.width

            val viewWidth = dragFrame.width

            val initialMarginLeft =
                parentWidth - viewWidth - dragFrame.getMinRightMargin()

            val layoutParams =
                dragFrame.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = initialMarginTop
            layoutParams.leftMargin = initialMarginLeft
            // Assigning layoutParams again requests a new layout with the new margins.
            dragFrame.layoutParams = layoutParams
        }
    }

    /**
     * The isAdded check keeps the timer path, which calls requireContext, from running when the
     * fragment is not attached.
     */
    override fun onResume() {
        super.onResume()
        if (!isAdded) return

        handleTimerStateChange()
    }

    override fun onPause() {
        super.onPause()
      // Cancelling only stops ticks; watchedTime and both flags are kept, and the next onResume
      // builds a fresh timer.
      countDownTimer?.cancel()
    }

    /**
     * Visibility hints start or stop the timer just as resume and pause do. The isAdded check
     * keeps a hint that arrives while detached from reaching requireContext.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (!isAdded) return

        if (isVisibleToUser) {
            handleTimerStateChange()
        } else {
            countDownTimer?.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks so none run after the fragment is destroyed.
        countDownTimer?.cancel()
    }

    /**
     * Refreshes the text and flags from the manager first, because resumeRewardCountView may
     * switch counting off. If counting is still enabled, it then starts a full-length timer,
     * cancelling any old one. Both branches need the view, so nothing happens before onCreateView.
     * timerPause is not checked here: a timer started while paused ticks without counting.
     */
    private fun handleTimerStateChange() {
        try {
            if (countDownTimer == null) {
                view?.let {
                    resumeRewardCountView()
                    if (isTaskTimerEnable) {
                        startTimer()
                    }
                    isInited = true
                }
            } else {
                view?.let {
                    resumeRewardCountView()
                    if (isTaskTimerEnable) {
                        countDownTimer?.cancel()
                        startTimer()
                    }
                }
            }
        } catch (e: Exception) {
            // A failure is logged and shown as a long toast; the timer may then be left cancelled
            // or never started.
            ElretoLog.e(TAG, "FloatingTaskFragment onResume with exception = ${e.message}")
            Toast.makeText(
                requireContext(),
                "FloatingTaskFragment onResume exception with e = $e",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * When the fragment's context is DramaCustomDetailActivity with a drama playing, that drama is
     * sent as Gson JSON in the playing_custom_drama extra, together with msgtype. Otherwise the
     * intent carries no extras.
     */
    private fun goTaskCenter() {
        val intent = Intent(requireContext(), TaskCenterActivity::class.java)
        if (requireContext() is DramaCustomDetailActivity) {
            val dramaInstance =
                (requireContext() as DramaCustomDetailActivity).getPlayingDrama()
            if (dramaInstance != null) {
                intent.putExtra("msgtype", "playing_custom_drama")
                intent.putExtra("playing_custom_drama", Gson().toJson(dramaInstance))
            }
        }
        startActivity(intent)
    }

    /**
     * These accessors let the host read or force the two gates. A change takes effect on the next
     * tick or the next handleTimerStateChange.
     */
    fun getIsCurrNodeClaimed(): Boolean {
        return isCurrNodeClaimed
    }

    fun setIsCurrNodeClaimed(claimed: Boolean) {
        isCurrNodeClaimed = claimed
    }

    fun getIsTaskTimerEnable(): Boolean {
        return isTaskTimerEnable
    }

    fun setIsTaskTimerEnable(enable: Boolean) {
        isTaskTimerEnable = enable
    }

    private fun initRewardCountView() {
        var stride =
            WatchDuanjuManager.getInstance(requireContext()).getNextProgressNode() - WatchDuanjuManager.getInstance(
                requireContext()
            ).getCurrProgressNode()
        if (stride > 0) {
            val perShareRewardCount =
                WatchDuanjuManager.getInstance(requireContext()).getCountdownRewardCount()
                    .toFloat() / stride.toInt()
            stride =
                WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() - WatchDuanjuManager.getInstance(
                    requireContext()
                ).getCurrProgressNode()
            if (stride > 0) {
                val increaseRewardCount = Math.round(
                    stride * perShareRewardCount
                ).toString()
                rewardedCountView.setText(
                    getString(
                        R.string.floating_task_reward_increase_count,
                        increaseRewardCount
                    )
                )
            } else if (stride == 0) {
                rewardedCountView.setText(getString(R.string.floating_task_reward_coming_tips))
            }
        }
    }

    /**
     * Classifies the current node the same way the tick does and sets the text, bar and both flags
     * to match. Between nodes, an unclaimed node resets the bar and disables counting. At the last
     * node, an unclaimed node keeps isTaskTimerEnable true but blocks through isCurrNodeClaimed,
     * and a claimed one finishes and cancels. At node 0, counting stays on until progress reaches
     * the maximum node. Exceptions are logged at debug level and swallowed, keeping the earlier
     * text and flags.
     */
    private fun resumeRewardCountView() {
        try {
            if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() > 0
                && WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() < WatchDuanjuManager.getInstance(
                    requireContext()
                ).getMaxProgressNode()
            ) {
                if (!WatchDuanjuManager.getInstance(requireContext()).isClaimedByProgress(
                        WatchDuanjuManager.getInstance(
                            requireContext()
                        ).getCurrProgressNode()
                    )
                ) {
                    // The bar is emptied while a claim is pending.
                    progressBar.updateProgress(0.0f)
                    rewardedCountView.setText(getString(R.string.floating_task_reward_tips))
                    setIsCurrNodeClaimed(false)
                } else {
                    setIsCurrNodeClaimed(true)
                    var stride = WatchDuanjuManager.getInstance(requireContext()).getNextProgressNode() -
                            WatchDuanjuManager.getInstance(
                                requireContext()
                            ).getCurrProgressNode()
                    if (stride > 0) {
                        val perShareRewardCount =
                            WatchDuanjuManager.getInstance(requireContext()).getCountdownRewardCount()
                                .toFloat() / stride.toInt()
                        stride =
                            WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() - WatchDuanjuManager.getInstance(
                                requireContext()
                            ).getCurrProgressNode()
                        if (stride > 0) {
                            val increaseRewardCount = Math.round(
                                stride * perShareRewardCount
                            ).toString()
                            rewardedCountView.setText(
                                getString(
                                    R.string.floating_task_reward_increase_count,
                                    increaseRewardCount
                                )
                            )
                        } else if (stride == 0) {
                            rewardedCountView.setText(getString(R.string.floating_task_reward_coming_tips))
                        }

                        // The bar resumes from the saved count within the current turn:
                        // watchedTime 75 draws 15 with maxProgress 60.
                        progressBar.updateProgress((watchedTime % maxProgress).toFloat())
                    }
                }
                // Covers both outcomes above: counting runs only while this node is claimed.
                isTaskTimerEnable = isCurrNodeClaimed
            } else if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() == WatchDuanjuManager.getInstance(
                    requireContext()
                ).getMaxProgressNode()
            ) {
                if (!WatchDuanjuManager.getInstance(requireContext()).isClaimedByProgress(
                        WatchDuanjuManager.getInstance(
                            requireContext()
                        ).getCurrProgressNode()
                    )
                ) {
                    progressBar.updateProgress(0.0f)
                    rewardedCountView.setText(getString(R.string.floating_task_reward_tips))
                    setIsCurrNodeClaimed(false)
                    // Unlike the middle case, counting stays enabled here. isCurrNodeClaimed false
                    // still stops ticks from counting, and the tick's re-check keeps watching for
                    // the claim.
                    isTaskTimerEnable = true
                } else {
                    rewardedCountView.setText(getString(R.string.floating_task_reward_finished_tips))
                    setIsCurrNodeClaimed(true)
                    isTaskTimerEnable = false
                    // Also stops any running timer, since nothing remains to count after the last
                    // node is claimed.
                    countDownTimer?.cancel()
                }
            } else if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode() == 0) {
                setIsCurrNodeClaimed(true)
                isTaskTimerEnable = true
                if (WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() < WatchDuanjuManager.getInstance(
                        requireContext()
                    ).getMaxProgressNode()
                ) {
                    val stride = WatchDuanjuManager.getInstance(requireContext()).getNextProgressNode() - WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode()
                    if (stride > 0) {
                        val perShareRewardCount = WatchDuanjuManager.getInstance(requireContext()).getCountdownRewardCount()
                            .toFloat() / stride
                        val stride = WatchDuanjuManager.getInstance(requireContext()).getCurrProgress() - WatchDuanjuManager.getInstance(requireContext()).getCurrProgressNode()
                        if (stride > 0) {
                            val increaseRewardCount = Math.round(
                                stride * perShareRewardCount
                            ).toString()
                            rewardedCountView.setText(
                                getString(
                                    R.string.floating_task_reward_increase_count,
                                    increaseRewardCount
                                )
                            )
                        } else if (stride == 0) {
                            rewardedCountView.setText(getString(R.string.floating_task_reward_coming_tips))
                        }

                        // Only redrawn when the node gap is positive; otherwise the bar keeps its
                        // previous progress.
                        progressBar.updateProgress((watchedTime % maxProgress).toFloat())
                    }
                } else {
                    rewardedCountView.setText(getString(R.string.floating_task_reward_finished_tips))
                    setIsCurrNodeClaimed(true)
                    isTaskTimerEnable = false
                    countDownTimer?.cancel()
                }
            }
        } catch (e: Exception) {
            ElretoLog.d(e.message)
        }
    }
}
