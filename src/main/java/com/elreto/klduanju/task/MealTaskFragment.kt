/*
 * Shows the day's meal-time reward slots in a four-column grid, with a countdown to the next slot,
 * a claim button and a reminder switch. All of it reads and writes state through the shared
 * MealClaimManager. onCreateView wires the views, starts the countdown and sets the button state.
 * When the countdown ends, it sends a notification, restarts itself and refreshes the grid and
 * button. Claiming during the current slot sends an event through the host TaskCenterActivity's
 * WebAppInterface, and onClaimTaskEventResult handles the reply. Missed slots open
 * RewardVideoActivity with task extras instead.
 */
package com.elreto.klduanju.task

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.task.model.TaskInfo
import com.elreto.klduanju.task.model.TaskServerResponse
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.uikit.GridMarginDecoration
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.views.InfoTipDialog
import com.elreto.klduanju.views.RewardMoreDialog
import java.util.concurrent.TimeUnit

class MealTaskFragment : Fragment() {

    private val TAG = "MealTaskFragment"

    private lateinit var adapter: ClaimStatusAdapter
    private lateinit var claimButton: Button
    private lateinit var claimManager: MealClaimManager
    private lateinit var countdownTimerView: TextView
    private lateinit var countdownDescView: TextView
    /**
     * Holds the single running timer, so it can be cancelled before a restart and in onDestroy.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Reward of the upcoming slot, captured in initCountdownTimer and passed to the notification
     * sent when that countdown finishes.
     */
    private var countdownRewardCount = 0
    private lateinit var rewardTopTextView: TextView
    /**
     * Stays -1 until a claim result returns a positive reward, which is then stored here and shown
     * in the dialog.
     */
    private var currRewardCount = -1
    /**
     * Set by newInstance and read again from arguments in onCreateView, so the value survives
     * re-creation of the fragment, where only the arguments bundle is restored.
     */
    private var maxNextRewardCount: Int = 388
    private lateinit var reminderSwitch: SwitchCompat

    /**
     * Callback contract a host can register through setOnClaimListener.
     */
    interface OnClaimListener {
        fun onMealTimeClaim()
        fun onWatchVideoForRewards()
    }

    private var claimListener: OnClaimListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val mRootView: View = inflater.inflate(R.layout.task_fragment_mealtime, container, false)
        // The current field value is the default, so a missing bundle or key keeps whatever
        // newInstance set, or 388.
        maxNextRewardCount = arguments?.getInt(MAX_NEXT_REWARD_COUNT, maxNextRewardCount) ?: maxNextRewardCount
        mRootView.findViewById<ImageView>(R.id.meal_time_fragment_back_btn).setOnClickListener {
            activity?.onBackPressed()
        }
        mRootView.findViewById<ImageView>(R.id.meal_time_fragment_top_bg).setOnClickListener {

        }
        rewardTopTextView = mRootView.findViewById<TextView>(R.id.meal_time_reward_top_text)
        claimManager = MealClaimManager.getInstance(requireContext())
        reminderSwitch = mRootView.findViewById(R.id.meal_time_reminder_switch)
        // The saved state is applied before the listener is attached, so restoring it neither
        // reschedules nor cancels the reminder and shows no dialog.
        reminderSwitch.isChecked = claimManager.getReminderStatus()
        reminderSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Uses the start time of the config entry at index 1, both to schedule the
                // reminder and in the confirmation text. Both branches end by saving the switch
                // state so the next onCreateView restores it.
                val startTime = claimManager.getMealTimeConfig().get(1).startTime
                claimManager.setMealClaimReminder(requireContext(), startTime, 0)
                val info = getString(R.string.meal_time_set_reminder, startTime)
                InfoTipDialog(requireContext(), info, 2).show()
            } else {
                claimManager.cancelMealClaimReminder(requireContext())
                val info = getString(R.string.meal_time_cancel_reminder)
                InfoTipDialog(requireContext(), info, 2).show()
            }
            claimManager.saveReminderStatus(isChecked)
        }

        countdownTimerView = mRootView.findViewById<TextView>(R.id.meal_time_countdown_timer)
        countdownDescView = mRootView.findViewById<TextView>(R.id.meal_time_countdown_subsidy_text)
        // Must run after claimManager and both countdown views are assigned, because it reads the
        // manager and writes into those views.
        initCountdownTimer()
        val recyclerView =
            mRootView.findViewById<RecyclerView>(R.id.meal_time_recycler_view)
        claimButton = mRootView.findViewById<Button>(R.id.meal_time_claim_button)
        // The adapter starts from a snapshot of the status list. Later changes only appear after
        // updateData is called.
        adapter = ClaimStatusAdapter(context, claimManager.getMealTimeStatus(), claimManager)
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        val verticalSpacing =
            resources.getDimensionPixelSize(R.dimen.grid_item_vertical_margin)
        val horizontalSpacing =
            resources.getDimensionPixelSize(R.dimen.grid_item_horizontal_margin)
        recyclerView.addItemDecoration(
            GridMarginDecoration(
                verticalSpacing,
                horizontalSpacing
            )
        )
        recyclerView.adapter = adapter
        // Runs after the adapter exists, since updateClaimButton takes the lateinit adapter.
        updateClaimButton(claimButton, adapter)
        return mRootView
    }

    /**
     * Any earlier timer is cancelled first, so only one timer ever writes to the countdown view.
     * It ticks every 1000 ms.
     */
    private fun startCountdownTimer(milliseconds: Long) {
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(milliseconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // 计算小时、分钟和秒
                val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                // Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
                // seconds. Hours are not wrapped, so a wait longer than a day shows 24 or more
                // hours.
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60

                // 更新倒计时文本
                countdownTimerView.setText(
                    TaskUtil.formatTime(
                        hours.toInt(),
                        minutes.toInt(),
                        seconds.toInt()
                    )
                )
            }

            // Notifies with the reward captured when this countdown started, then counts toward
            // the following slot. The grid and button are refreshed because the slot that just
            // started may now be claimable.
            override fun onFinish() {
                claimManager.sendClaimNotification(requireContext(), countdownRewardCount)
                initCountdownTimer()
                adapter.updateData(claimManager.getMealTimeStatus())
                updateClaimButton(claimButton, adapter)
            }
        }.start()
    }

    /**
     * Asks the manager for the milliseconds until the nearest future slot. A null result leaves
     * both the timer and the description as they were. The slot itself is looked up separately; if
     * it is null, the default description is shown. Its reward is kept in memory for onFinish and
     * also persisted through saveCountdownRewardCount. Any exception is shown as a long toast
     * carrying its message.
     */
    internal fun initCountdownTimer() {
        try {
            val result = claimManager.findTimeUntilNearestFutureMealTime()
            if (result != null) {
                startCountdownTimer(result)
                val item = claimManager.findNearestFutureMealTime()
                if (item != null) {
                    countdownRewardCount = item.reward
                    claimManager.saveCountdownRewardCount(item.reward)
                    countdownDescView.setText(
                        getString(
                            R.string.meal_time_countdown_timer_desc,
                            item.name
                        )
                    )
                } else {
                    countdownDescView.setText(getString(R.string.meal_time_countdown_timer_desc_default))
                }
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "exception = ${e.message}", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Chooses one of three states in order. First: inside an unclaimed current slot, the button
     * sends a claim event. Otherwise the manager is asked for an earlier unclaimed slot. When it
     * returns -1, the button is disabled with the claim label; when it returns an index, the
     * button shows the missed label and opens the reward video.
     */
    internal fun updateClaimButton(
        claimButton: Button,
        claimStatusAdapter: ClaimStatusAdapter,
    ) {
        if (claimManager.isInMealTime()) {
            val currMealTimeIndex: Int = claimManager.getCurrMealTimeIndex()
            if (!claimManager.isClaimed(currMealTimeIndex)) {
                claimButton.setEnabled(true)
                claimButton.isClickable = true
                claimButton.text = getString(R.string.meal_time_claim_btn_claiming_reward)
                claimButton.setOnClickListener {
                    try {
                        // The event uses a 1-based slot number, so current index 0 sends 1. A host
                        // other than TaskCenterActivity makes the cast throw, which is caught and
                        // only logged.
                        val event = claimManager.createClaimTaskEvent(currMealTimeIndex + 1)
                        (requireContext() as TaskCenterActivity).WebAppInterface().sendTaskEventToJavaScript(event.toJson())
                    } catch (e: Exception) {
                        Log.d(TAG, e.toString())
                    }
                }
                // Returning here stops the missed-slot logic below from replacing the active claim
                // button.
                return
            }
        }
        // 检查是否存在未补领的补领时段
        val missedMealTimeIndex: Int = claimManager.findUnclaimedMealTimeIndexBeforeCurrentTime()
        if (missedMealTimeIndex == -1) {
            claimButton.text = getString(R.string.meal_time_claim_btn_claiming_reward)
            claimButton.isClickable = false
            claimButton.isEnabled = false
            // The empty listener replaces any earlier claim or video listener, so an old closure
            // cannot fire on this button.
            claimButton.setOnClickListener { }
        } else {
            claimButton.isEnabled = true
            claimButton.isClickable = true
            claimButton.text = getString(R.string.meal_time_claim_btn_missed_reward)
            claimButton.setOnClickListener {
                val intent = Intent(requireContext(), RewardVideoActivity::class.java)
                // Progress is 1-based: a missed index of 2 sends progress 3. The task extras are
                // added only when task status exists; the activity is started either way.
                val taskStatus: TaskInfo? = claimManager.getTaskStatus()
                val progress = missedMealTimeIndex + 1
                taskStatus?.let {
                    intent.putExtra("reward_video_related_task_id", it.taskId)
                    intent.putExtra(
                        "reward_video_related_task_type",
                        it.scriptName
                    )
                    intent.putExtra("related_task_progress", progress)
                    intent.putExtra("related_task_is_progress_node", 1)
                    intent.putExtra("related_task_is_series", 1)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Codes 1 and 2 count as success. drawProgress is 1-based, so drawProgress 3 marks slot index
     * 2 as claimed and returns its reward. Any other code shows the server message in a dialog.
     */
    fun onClaimTaskEventResult(result: TaskServerResponse) {
        try {
            when (result.code) {
                1, 2 -> {
                    // 视为补领成功
                    val drawNumber = result.drawProgress - 1
                    val reward = claimManager.claimMissedMealTimeReward(drawNumber)
                    val taskInfo = result.taskInfo
                    if (taskInfo != null) {
                        // Task status is updated before the UI refresh, so the rebuilt missed-slot
                        // buttons read the latest task id and script name.
                        claimManager.updateTaskStatus(taskInfo)
                    }
                    // UI work is posted through runOnUiThread so it runs on the main thread,
                    // whatever thread delivers the result.
                    activity!!.runOnUiThread(Runnable {
                        adapter.updateData(claimManager.getMealTimeStatus())
                        updateClaimButton(claimButton, adapter)
                        // A reward of 0 or less refreshes the grid and button but shows no dialog.
                        if (reward > 0) {
                            currRewardCount = reward
                            val title = getString(R.string.reward_more_dialog_title_text)
                            // Falls back when the configured value is unusable. For example, 0
                            // shows 388 in the text, while 500 shows 500.
                            val max =
                                if (maxNextRewardCount <= 0) 388 else maxNextRewardCount
                            val info = getString(
                                R.string.reward_more_dialog_mealtime_claim_text,
                                max
                            )
                            RewardMoreDialog(requireContext(), title, info, null, currRewardCount, taskInfo = null)
                                .show()
                        }
                    })
                }

                else -> {
                    val msg = result.message
                    InfoTipDialog(requireContext(), msg, 3).show()
                }
            }
        } catch (e: Exception) {
            // Any failure here, including one thrown by the manager, is only logged.
            ElretoLog.d(TAG, e.message)
        }
    }

    /**
     * Renders one cell per MealTime. A cell's list position is treated as the slot index, the same
     * index space that getCurrMealTimeIndex and the claim events use.
     */
    class ClaimStatusAdapter(
        private val context: Context?,
        private var claimStatus: List<MealClaimManager.MealTime>,
        private val claimManager: MealClaimManager,
    ) : RecyclerView.Adapter<ClaimStatusAdapter.ViewHolder>() {

        /**
         * Replaces the whole list and redraws every cell, so callers must pass a complete, fresh
         * status list.
         */
        fun updateData(newClaimStatus: List<MealClaimManager.MealTime>) {
            claimStatus = newClaimStatus
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.task_item_meal_time_status_vertical, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position, claimStatus[position])
        }

        override fun getItemCount(): Int {
            return claimStatus.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleView: TextView = itemView.findViewById(R.id.meal_time_title_view)
            private val rewardTextView: TextView = itemView.findViewById(R.id.meal_time_reward_view)
            private val claimedIndicator: ImageView = itemView.findViewById(R.id.meal_time_indicator)
            private val infoView: TextView = itemView.findViewById(R.id.meal_time_info_view)

            /**
             * Picks one of three displays. A claimed slot shows claimed reward text and a disabled
             * time range. A missed slot gets an enabled action that opens the reward video. An
             * unclaimed, not-missed slot is claimable only if it is the current slot; otherwise it
             * shows its time range, disabled. With a null context the cell is left untouched.
             */
            fun bind(position: Int, mealItem: MealClaimManager.MealTime) {
                if (context == null) {
                    return
                }
                titleView.text = mealItem.name
                if (mealItem.isClaimed) {
                    rewardTextView.text =
                        context.getString(R.string.meal_time_item_reward_claimed_text, mealItem.reward)

                    infoView.isEnabled = false
                    infoView.text =
                        context.getString(
                            R.string.meal_time_item_start_end,
                            mealItem.startTime,
                            mealItem.endTime
                        )
                } else {
                    // Claimed status is checked first, so a slot that is both claimed and in the
                    // past never shows the missed action.
                    if (claimManager.isMissedMealTime(mealItem)) {
                        rewardTextView.setText(
                            context.getString(
                                R.string.meal_time_item_reward_text,
                                mealItem.reward
                            )
                        )
                        infoView.setEnabled(true)
                        infoView.text =
                            context.getString(R.string.meal_time_item_missed_reward)
                        infoView.setOnClickListener {
                            val intent = Intent(context, RewardVideoActivity::class.java)
                            val taskStatus = claimManager.getTaskStatus()
                            // Progress follows the cell position, 1-based: the third cell sends 3,
                            // matching the numbering of the fragment's missed-slot button.
                            val progress = position + 1
                            taskStatus?.let {
                                intent.putExtra("reward_video_related_task_id", it.taskId)
                                intent.putExtra("reward_video_related_task_type", it.scriptName)
                                intent.putExtra("related_task_progress", progress)
                                intent.putExtra("related_task_is_progress_node", 1)
                                intent.putExtra("related_task_is_series", 1)
                            }
                            context.startActivity(intent)
                        }
                    } else {
                        val currMealTimeIndex: Int = claimManager.getCurrMealTimeIndex()
                        // Only the cell whose position equals the manager's current index gets the
                        // claim action. Every other cell shows its start and end times.
                        if (currMealTimeIndex != position) {
                            rewardTextView.text = context.getString(
                                R.string.meal_time_item_reward_text,
                                mealItem.reward
                            )
                            infoView.setEnabled(false)
                            infoView.text = context.getString(
                                R.string.meal_time_item_start_end,
                                mealItem.startTime,
                                mealItem.endTime
                            )
                        } else {
                            // 在正常领取时间，可以立即领取奖励
                            rewardTextView.text =
                                context.getString(R.string.meal_time_item_reward_text, mealItem.reward)
                            infoView.setEnabled(true)
                            infoView.text =
                                context.getString(R.string.meal_time_item_claiming_reward)
                            infoView.setOnClickListener {
                                try {
                                    val event =
                                        claimManager.createClaimTaskEvent(currMealTimeIndex + 1)
                                    // Sends the claim only when the adapter's context is a
                                    // TaskCenterActivity. With any other context the click does
                                    // nothing.
                                    if (context is TaskCenterActivity) {
                                        context
                                            .WebAppInterface()
                                            .sendTaskEventToJavaScript(event.toJson())
                                    }
                                } catch (e: Exception) {
                                    ElretoLog.d(e.message)
                                }
                            }
                        }
                    }
                }
                // The indicator is set on every bind path, so a recycled cell never keeps the
                // previous slot's claimed image.
                claimedIndicator.setImageResource(if (mealItem.isClaimed) R.drawable.elreto_meal_time_claimed else R.drawable.elreto_meal_time_no_claimed)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so its tick and finish callbacks cannot touch views or requireContext
        // after the fragment is destroyed.
        countDownTimer?.cancel()
    }

    fun setOnClaimListener(listener: OnClaimListener) {
        claimListener = listener
    }

    companion object {
        const val MAX_NEXT_REWARD_COUNT = "max_next_reward_count"

        /**
         * Stores the value both in the arguments bundle and directly in the field. onCreateView
         * reads it back from the arguments when the system re-creates the fragment.
         */
        fun newInstance(maxNextRewardCount: Int): MealTaskFragment {
            val args = Bundle()
            val fragment = MealTaskFragment()
            args.putInt(MAX_NEXT_REWARD_COUNT, maxNextRewardCount)
            fragment.arguments = args
            fragment.maxNextRewardCount = maxNextRewardCount
            return fragment
        }
    }
}
