/*
 * Shows a draggable floating treasure-box widget that counts down, then lets the user open the box
 * and report the claim. init and handleTimerStateChange read the saved reward count and remaining
 * milliseconds from SecurePreferences and start a CountDownTimer. Each tick of that timer saves
 * the remaining time back, so a later view or resume carries on from it. refreshTaskConfig
 * overwrites the limits and progress from TreasureTaskManager's task status, and initRewardedTimes
 * resets progress once a day has passed since the last open. A container click sends a claim event
 * to TaskCenterActivity's JavaScript bridge, asks for login, or launches that activity, and
 * onClaimTaskEventResult records the outcome and restarts the countdown.
 */
package com.elreto.klduanju.task

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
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
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.InfoTipDialog
import com.elreto.klduanju.views.OpenTreasureDialog

import java.util.Calendar
import java.util.Locale

/**
 * 宝箱定时任务悬浮窗Fragment
 */
class TreasureTaskFragment : Fragment() {
    companion object {
        private const val TAG = "TreasureTaskFragment"
        /**
         * SecurePreferences keys shared by init, refreshTaskConfig, initRewardedTimes, the timer
         * and onClaimTaskEventResult. The stored remaining time is read with -1 as the "absent"
         * default and is set to 0 when the countdown finishes.
         */
        private const val LAST_TREASURE_OPEN_TIME = "last_treasure_open_time"
        private const val TREASURE_OPEN_REMAINING_TIME="treasure_open_remaining_time"
        private const val TREASURE_REWARDED_TIMES="treasure_rewarded_times"

        /**
         * Argument keys read in initView with Bundle.getBoolean, so a key missing from a non-null
         * arguments bundle reads as false. The field defaults of true only hold when arguments is
         * null.
         */
        const val HIDE_CLOSE_BTN = "hide_close_btn"
        const val ADJUST_TO_CLOSE_EDGE = "adjust_to_close_edge"

        /**
         * Stores both flags in the arguments bundle so they survive fragment recreation and are
         * applied each time initView runs.
         */
        fun newInstance(isHideCloseBtn:Boolean,isAdjustToCloseEdge: Boolean): TreasureTaskFragment {
            val args = Bundle()
            val fragment = TreasureTaskFragment()
            args.putBoolean(HIDE_CLOSE_BTN, isHideCloseBtn)
            args.putBoolean(ADJUST_TO_CLOSE_EDGE, isAdjustToCloseEdge)
            fragment.arguments = args
            return fragment
        }
    }
    private var isHideCloseBtn = true//默认隐藏关闭按钮
    private var isAdjustToCloseEdge = true//是否调整任务条容器到屏幕右边缘
    //任务配置
    private var maxRewardTimes = 10
    /**
     * True once the countdown has finished, which makes a container click open the box instead of
     * showing the progress dialog.
     */
    internal var isRewardReady=true
    /**
     * Passed to every OpenTreasureDialog. refreshTaskConfig replaces it with the manager's
     * countdown reward whenever a task status is available.
     */
    private var currRewardCount = 88 // 示例剩余金币数
    private var moreRewardCount = 388 // 示例多阅读可多领取的金币数
    /**
     * Countdown length in seconds, converted to milliseconds with a factor of 1000.
     * refreshTaskConfig sets it to progressDuration * 60, so a duration of 5 gives 300 s, or
     * 300000 ms.
     */
    private var maxProgress = 300//5分钟

    /**
     * -1 means nothing is stored and falls back to the full duration, 0 means the box is ready,
     * and a positive value is the countdown still left to run.
     */
    private var remainingTimeInMillis=-1L//待领取的剩余倒计时

    /**
     * Number of boxes already opened today. initRewardedTimes recomputes it on init, on resume and
     * on every click.
     */
    private var rewardedTimes=0//已领取进度
    private lateinit var container: DraggableFrameLayout
    private lateinit var treasureManager:TreasureTaskManager
    private var isInited=false//是否初始化完成
    /**
     * Stays null until the first startTimer call. onPause cancels the timer but keeps the
     * reference, so afterwards handleTimerStateChange takes its non-null branch.
     */
    private var countDownTimer: CountDownTimer?=null
    private lateinit var closeBtn: ImageButton
    internal lateinit var taskBar: TextView

    private lateinit var treasureBox: ImageView
    private val originalImageRes = R.drawable.elreto_treasure_box_pendant_icon // 原始图片
    private val openImageRes = R.drawable.elreto_treasure_box_open_middle // 打开后的图片

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.task_floating_treasure_task_fragment, container, false)

    /**
     * init() stops at isInited, which is cleared when the view is destroyed, so a recreated view
     * is set up again while other lifecycle passes leave the setup and countdown as they are.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Runs only while isInited is false. It binds the views, then either resumes the countdown
     * from the saved remaining time or shows the finished text when the daily limit is reached.
     */
    private fun init(){
        if(isInited){
            return
        }
        try {
            this.view?.let { rootView ->
                initView(rootView)
                rewardedTimes = initRewardedTimes()
                if (rewardedTimes < maxRewardTimes) {
                    // SecurePreferences is initialised here before the remaining time is read from
                    // it.
                    if (!SecurePreferences.isInited()) {
                        SecurePreferences.init(requireContext())
                    }
                    remainingTimeInMillis = SecurePreferences.getLong(
                        TREASURE_OPEN_REMAINING_TIME,
                        -1L
                    )
                    // Nothing is saved yet, so the full duration is used. For example, maxProgress
                    // 300 gives 300000 ms.
                    if (remainingTimeInMillis == (-1L)) {
                        remainingTimeInMillis = (maxProgress * 1000L)
                    }
                    // Any running timer is cancelled first so that two timers never write taskBar
                    // and the saved remaining time at once.
                    if (remainingTimeInMillis > 0) {//待领取的剩余开箱时间>0
                        isRewardReady = false
                        countDownTimer?.cancel()
                        startTimer(remainingTimeInMillis)
                    } else if (remainingTimeInMillis == 0L) {
                        isRewardReady = true
                    }
                } else {
                    // The daily limit is reached, so no timer starts and clicks go to the dialog
                    // branch.
                    isRewardReady = false
                    taskBar.text = getString(R.string.treasure_task_bar_finished_text)
                }
                // Set only inside the let block, so a null view leaves init open to run again.
                isInited = true
            }
        } catch (e: Exception) {
            // A failure is logged and shown as a toast. isInited stays false, so the next
            // onViewCreated retries the whole setup.
            ElretoLog.e(TAG,e.message)
            Toast.makeText(requireContext(), "TreasureTaskFragment init exception with e = $e", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the arguments, binds the views and listeners, and loads the task config.
     * handleTimerStateChange calls it again, which re-binds the same listeners on the same views.
     */
    private fun initView(view: View) {
        arguments?.let {
            isHideCloseBtn = it.getBoolean(HIDE_CLOSE_BTN)
            isAdjustToCloseEdge = it.getBoolean(ADJUST_TO_CLOSE_EDGE)
        }
        treasureManager=TreasureTaskManager.getInstance(requireContext())
        container = view.findViewById(R.id.task_treasure_container)
        // Places the container near the bottom-right corner once layout has given it a size.
        if (isAdjustToCloseEdge) {
            initProgressContainer(container)
        }
        closeBtn = view.findViewById(R.id.task_treasure_close_button)
        // INVISIBLE hides the widget but keeps its space in the layout, and nothing in this file
        // makes it visible again.
        closeBtn.setOnClickListener {
            container.visibility = View.INVISIBLE
        }
        if (isHideCloseBtn) {
            closeBtn.visibility = View.INVISIBLE
        } else {
            closeBtn.visibility = View.VISIBLE
        }
        // Defaults are restored before refreshTaskConfig, so a status without a positive
        // progressDuration falls back to 300 s. maxRewardTimes is replaced by seriesNum whenever a
        // status exists.
        maxProgress = 300
        maxRewardTimes = 10
        refreshTaskConfig()
        rewardedTimes = initRewardedTimes()
        taskBar =  view.findViewById(R.id.task_treasure_take_coin)
        if (rewardedTimes >= maxRewardTimes) {
            taskBar.text = getString(R.string.treasure_task_bar_finished_text)//任务已完成，快去领取奖励吧~
        }
        treasureBox = view.findViewById(R.id.task_treasure_box)
        // Re-reads today's count, then takes one of three paths: a first-time apply event, an open
        // event with an animation, or the progress dialog.
        container.setOnClickListener {
            rewardedTimes = initRewardedTimes()
            if (isRewardReady && rewardedTimes < maxRewardTimes) {//显示开箱动画
                // This is the first claim of a task the manager allows to be applied for
                // (allowApply 1 or 2). An apply event with node 0 is sent first, with no
                // animation, and nothing is counted until the result arrives.
                if(rewardedTimes==0&&(treasureManager.getAllowApply()==2||
                            treasureManager.getAllowApply()==1)){//首次申请任务,需要先上报申请任务
                    val taskRequestEvent=
                        TreasureTaskManager
                            .getInstance(requireContext())
                            .createClaimTaskEvent(0,"app_apply")
                    // Inside TaskCenterActivity the event goes through the JS bridge only for a
                    // user whose uid is above 0. Otherwise a tip dialog offers login. Outside that
                    // activity, the activity is started with the event JSON as an extra.
                    if(requireContext() is TaskCenterActivity){
                        if(DiscuzAPI.getElretoUserInfo()!=null&& DiscuzAPI.getElretoUserInfo().getUid()>0){//已登录
                            CommonThread.runOnUiThread {
                                (requireContext() as TaskCenterActivity)
                                    .WebAppInterface()
                                    .sendTaskEventToJavaScript(taskRequestEvent.toJson())
                            }
                        }else{//未登录
                            CommonThread.runOnUiThread {
                                val loginTipDialog = InfoTipDialog(requireContext(),
                                    getString(R.string.task_open_treasure_login_tip_text),
                                    1)
                                loginTipDialog.setActionListener {
                                    //去登录
                                    (requireContext() as TaskCenterActivity)
                                        .WebAppInterface()
                                        .requestElretoLogin("")
                                }
                                loginTipDialog.show()
                            }
                        }
                    }else{
                        val intent = Intent(requireContext(), TaskCenterActivity::class.java)
                        intent.putExtra("msgtype", "task_event_open_treasure")
                        intent.putExtra("open_treasure_event", taskRequestEvent.toJson())
                        startActivity(intent)
                    }
                }else{
                    // The animation plays at once, but the count only rises when
                    // onClaimTaskEventResult gets a success code.
                    openTreasureChest()
                    // The event carries the next node number: after 3 opens it sends 4.
                    val taskRequestEvent=
                        TreasureTaskManager
                            .getInstance(requireContext())
                            .createClaimTaskEvent(rewardedTimes+1,"open_treasure_event")
                    if(requireContext() is TaskCenterActivity){
                        if(DiscuzAPI.getElretoUserInfo()!=null&& DiscuzAPI.getElretoUserInfo().getUid()>0){
                            CommonThread.runOnUiThread {
                                (requireContext() as TaskCenterActivity)
                                    .WebAppInterface()
                                    .sendTaskEventToJavaScript(taskRequestEvent.toJson())
                            }
                        }else{
                            CommonThread.runOnUiThread {
                                val loginTipDialog = InfoTipDialog(requireContext(),
                                    getString(R.string.task_open_treasure_login_tip_text),
                                    1)
                                loginTipDialog.setActionListener {
                                    //去登录
                                    (requireContext() as TaskCenterActivity)
                                        .WebAppInterface()
                                        .requestElretoLogin("")
                                }
                                loginTipDialog.show()
                            }
                        }
                    }else{
                        // The same launch as in the apply branch, here posted through
                        // CommonThread.runOnUiThread.
                        CommonThread.runOnUiThread {
                            val intent = Intent(requireContext(), TaskCenterActivity::class.java)
                            intent.putExtra("msgtype", "task_event_open_treasure")
                            intent.putExtra("open_treasure_event", taskRequestEvent.toJson())
                            startActivity(intent)
                        }
                    }
                }
            } else {//显示开宝箱领金币的弹窗
                // Reached when the box is not ready or today's limit is used up. The dialog shows
                // current progress to a logged-in user, and outside TaskCenterActivity the
                // activity is opened without an event extra.
                if(requireContext() is TaskCenterActivity){
                    if(DiscuzAPI.getElretoUserInfo()!=null&& DiscuzAPI.getElretoUserInfo().getUid()>0) {
                        OpenTreasureDialog(
                            requireContext(),
                            rewardedTimes,
                            currRewardCount, maxRewardTimes, moreRewardCount,false
                        ).show()
                    }else{
                        CommonThread.runOnUiThread {
                            val loginTipDialog = InfoTipDialog(requireContext(),
                                getString(R.string.task_open_treasure_login_tip_text),
                                1)
                            loginTipDialog.setActionListener {
                                //去登录
                                (requireContext() as TaskCenterActivity)
                                    .WebAppInterface()
                                    .requestElretoLogin("")
                            }
                            loginTipDialog.show()
                        }
                    }
                }else{
                    val intent = Intent(requireContext(), TaskCenterActivity::class.java)
                    intent.putExtra("msgtype", "task_event_open_treasure")
                    startActivity(intent)
                }
            }
        }
    }
    /**
     * Runs the container's click handler from code. initView must have run first, because
     * container is lateinit.
     */
    fun performClick(){
        container.callOnClick()
    }

    //刷新任务配置信息
    private fun refreshTaskConfig(){
        // Sets the limits and progress from the manager's status, saves them, and updates the
        // countdown reward. A null status leaves everything as it was.
        try{
            // The manager is fetched here if needed, because initRewardedTimes can call this
            // before initView has set it.
            if(!::treasureManager.isInitialized){
                treasureManager=TreasureTaskManager.getInstance(requireContext())
            }
            val taskInfo=treasureManager.getTaskStatus()
            taskInfo?.let {
                // progressDuration is converted from minutes to seconds, and a zero or negative
                // value keeps the previous duration.
                if(taskInfo.progressDuration>0) {
                    maxProgress = taskInfo.progressDuration * 60
                }
                maxRewardTimes = taskInfo.seriesNum
                // allowApply 2 resets progress to 0. Status 0 takes currProgressNode. Status 1
                // marks the task done with seriesNum, unless allowApply is 1 and either
                // allowApplyTime has passed or progress is already 0. Other statuses leave
                // rewardedTimes unchanged.
                if(taskInfo.allowApply==2){//重新申请任务，需要重置进度
                    rewardedTimes = 0
                }else{
                    if(taskInfo.status==0){//待申请
                       rewardedTimes=taskInfo.currProgressNode
                    }else if(taskInfo.status==1){//申请中
                        if(taskInfo.allowApply==1){//翌日
                            val allowApplyTime = taskInfo.allowApplyTime
                            if(allowApplyTime!=null && AppUtil.isAfter(allowApplyTime)){//跨天
                                rewardedTimes=0
                            }
                            // For example, with rewardedTimes 4 and allowApplyTime still ahead, 4
                            // becomes seriesNum (say 10), so the task shows as finished. Once that
                            // time has passed, the count is set to 0 and stays 0.
                            if(rewardedTimes!=0){
                                rewardedTimes=taskInfo.seriesNum
                            }
                        }else{
                            rewardedTimes=taskInfo.seriesNum
                        }
                    }
                }

                // Both values are saved for initRewardedTimes. seriesLastActionTime is multiplied
                // by 1000 to match the millisecond clock it is compared with.
                SecurePreferences.putInt(TREASURE_REWARDED_TIMES,rewardedTimes)
                SecurePreferences.putLong(LAST_TREASURE_OPEN_TIME,
                    taskInfo.seriesLastActionTime*1000L)
                currRewardCount=treasureManager.getCountdownRewardCount()
            }
        }catch (e:Exception){
            ElretoLog.e(TAG,e.message)
            Toast.makeText(
                context, "TreasureTaskFragment refreshTaskConfig with exception = ${e.message}", Toast.LENGTH_LONG)
                .show()
        }
    }

    //处理app端回调的任务事件结果(由JS桥线程调用,切到主线程处理)
    fun onClaimTaskEventResult(result: TaskServerResponse) = CommonThread.runOnUiThread {
        // Codes 1 and 2 count as success. The pre-increment changes the field before it is saved,
        // so 3 becomes 4 in both places, and "now" becomes the last open time for the daily reset.
        if(result.code==1 || result.code==2){//上报任务进度成功(1或2)
            SecurePreferences.putInt(
                TREASURE_REWARDED_TIMES, ++rewardedTimes)
            SecurePreferences.putLong(
                LAST_TREASURE_OPEN_TIME, Calendar.getInstance().timeInMillis)
            //更新任务进度
            treasureManager.updateTaskProgress()
            // The dialog is called before isRewardReady is cleared, so it sees the flag as it was
            // when the claim was sent.
            if (isAdded) showRewardDialog()
            // 启动倒计时
            if (rewardedTimes < maxRewardTimes) {
                isRewardReady=false
                countDownTimer?.cancel()
                // Each success restarts a full countdown, 300000 ms at the default 300 s, and the
                // ticks overwrite the saved remaining time.
                startTimer(maxProgress * 1000L)
            } else {//任务已完成
                // The last box of the day was opened, so the widget shows the finished text and
                // takes no further opens.
                isRewardReady=false
                activity?.runOnUiThread {
                    taskBar.text = getString(R.string.treasure_task_bar_finished_text)//任务已完成，快去领取奖励吧~
                }
            }
        }else if (result.code == -20) {//超过任务奖励总次数，申请下一个新的任务
            // Code -20 shows the progress dialog with unchanged values instead of counting a
            // claim.
            OpenTreasureDialog(requireContext(), rewardedTimes, currRewardCount, maxRewardTimes, moreRewardCount,false).show()
        }else{//重复上报，提示刷新,或其它错误提示
            // Any other code shows the server's message in a tip dialog, and local progress is not
            // changed.
            InfoTipDialog(requireContext(),result.message,2).show()
        }
    }

    /**
     * 初始化已领取次数
     * 根据隔天计算已领取次数，刷新页面时，保证重置每日领取次数
     */
    private fun initRewardedTimes(): Int {
        // The server config is refreshed and saved first, so the stored count and last open time
        // below reflect it.
        refreshTaskConfig()
        val savedTimes =
            SecurePreferences.getInt(TREASURE_REWARDED_TIMES, 0)
        val lastClickTime =
            SecurePreferences.getLong(
                LAST_TREASURE_OPEN_TIME, 0L)
        val currentTime =
            Calendar.getInstance().timeInMillis
        var days = TaskUtil.calculateDaysDifference(
            lastClickTime,currentTime)
        // Same day: the saved count is kept. For example, saved 4 with days 0 returns 4.
        if(days==0){
            this.rewardedTimes=savedTimes
            return savedTimes
        }else if(days>=1){
            this.rewardedTimes=0
            return 0
        }
        // A negative day difference, meaning the last open time is later than now, returns the
        // limit without changing the field. Callers treat this as finished.
        return maxRewardTimes
    }

    // 开启倒计时
    private fun startTimer(millisInFuture: Long) {
        try {
            // A zero or negative argument falls back to the full duration.
            var millisInFutureTmp = maxProgress * 1000L
            if (millisInFuture > 0) {
                millisInFutureTmp = millisInFuture
            }
            // The timer ticks once per second. Each tick shows mm:ss and saves the remaining
            // milliseconds, so a cancelled timer can restart from its last tick.
            countDownTimer = object : CountDownTimer(millisInFutureTmp, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    val timeText = formatMillisToMinutesAndSeconds(millisUntilFinished)
                    taskBar.text = timeText
                    SecurePreferences.putLong(
                        TREASURE_OPEN_REMAINING_TIME,
                        millisUntilFinished)
                }

                // Saves 0 as the "ready" marker, so a later init or resume marks the box ready
                // without starting a timer.
                override fun onFinish() {
                    // getString and showRewardTips need an attached fragment, so failures here are
                    // logged and shown as a toast.
                    try {
                        taskBar.text = getString(R.string.task_open_treasure_text)
                        isRewardReady = true
                        SecurePreferences.putLong(
                            TREASURE_OPEN_REMAINING_TIME,
                            0L)
                        showRewardTips()
                    } catch (e: Exception) {
                        ElretoLog.e(TAG,e.message)
                        Toast.makeText(
                            context, "TreasureTaskFragment startTimer with exception = ${e.message}", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }.start()
        } catch (e: Exception) {
            ElretoLog.e(TAG,e.message)
            Toast.makeText(
                context, "TreasureTaskFragment startTimer with exception = ${e.message}", Toast.LENGTH_LONG)
                .show()
        }
    }
    /**
     * Shows a toast and posts a system notification that opens TaskCenterActivity. It is internal,
     * so other classes in the module can trigger it too.
     */
    internal fun showRewardTips(){
        try{
            Toast.makeText(requireContext(),"宝箱已经准备好,请到福利中心开启",Toast.LENGTH_LONG
            ).show()
            TaskUtil.sendRewardNotification(requireContext(),
                3000,300,
            "开宝箱领金币","宝箱已经准备好，请到福利中心开启，领取金币",
                TaskCenterActivity::class.java)
        }catch (e:Exception){
            ElretoLog.e(TAG,e.message)
            Toast.makeText(
                requireContext(),
                "TreasureTaskFragment showRewardTips exception with e = $e", Toast.LENGTH_LONG)
                .show()
        }
    }

    // 显示奖励弹窗
    private fun showRewardDialog() {
        // Shows today's progress, the limit, the reward amounts and the current ready flag.
        OpenTreasureDialog(requireContext(),
            rewardedTimes,currRewardCount, maxRewardTimes, moreRewardCount,isRewardReady).show()
    }

    //初始化文字进度条容器位置
    private fun initProgressContainer(draggableFrameLayout: DraggableFrameLayout) {
        // Posted so the parent and the view have been measured. For example, a parent 1080 wide, a
        // view 300 wide and minRightMargin 20 give a left margin of 760, which puts the right edge
        // at 1060.
        draggableFrameLayout.post {
            // If the parent is not a ViewGroup, the position is left untouched.
            val parent = draggableFrameLayout.parent as? ViewGroup ?: return@post
            // 左边距：父视图宽度 - 当前视图宽度 - 最小右边距
            val rightMargin =
                parent.width - draggableFrameLayout.width - draggableFrameLayout.minRightMargin
            // 上边距：父视图高度 - 当前视图高度 - 下边距 - 最小下边距
            val topMargin = parent.height - draggableFrameLayout.height -
                    ((draggableFrameLayout.layoutParams as? ViewGroup.MarginLayoutParams)
                        ?.bottomMargin ?: 0) - draggableFrameLayout.minBottomMargin
            // Hard cast: the container's layout params must be MarginLayoutParams, or this throws
            // inside the posted block.
            val marginParams = draggableFrameLayout.layoutParams as ViewGroup.MarginLayoutParams
            marginParams.topMargin = topMargin
            marginParams.leftMargin = rightMargin
            draggableFrameLayout.layoutParams = marginParams
        }
    }

    /**
     * Restores the countdown state each time the fragment returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        if(isAdded) {
            handleTimerStateChange()
        }
    }

    /**
     * The last tick has already saved the remaining time, so cancelling here loses at most under
     * one second of the countdown.
     */
    override fun onPause() {
        super.onPause()
        countDownTimer?.cancel()
    }

    // 当 Fragment 的可见性改变时调用
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    // 当用户可见性提示改变时调用
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Lets init run again for the next view, because the lateinit views now point at the destroyed
     * layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isInited = false
    }

    /**
     * Stops the countdown so it does not keep ticking after the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    //处理页面切换倒计时
    private fun handleTimerStateChange(){
        // Re-reads today's count, then either shows the finished text or restarts the countdown
        // from the saved remaining time.
        try {
            rewardedTimes = initRewardedTimes()
            if(rewardedTimes>=maxRewardTimes){
                taskBar.text = getString(R.string.treasure_task_bar_finished_text)//任务已完成，快去领取奖励吧~
                return
            }
            // A null timer means none was started in this instance, for example because init found
            // 0 remaining, so the views are re-bound too. After a normal init, the first resume
            // takes the other branch and replaces the timer init just started.
            if (countDownTimer == null) {
                //foreground
                this.view?.let {rootView->
                    initView(rootView)
                    if (!SecurePreferences.isInited()) {
                        SecurePreferences.init(requireContext())
                    }
                    remainingTimeInMillis =
                        SecurePreferences.getLong(
                            TREASURE_OPEN_REMAINING_TIME,-1L)
                    if (remainingTimeInMillis == (-1L)) {
                        remainingTimeInMillis = (maxProgress * 1000L)
                    }
                    if (remainingTimeInMillis > 0) {//待领取的剩余开箱时间>0
                        isRewardReady = false
                        countDownTimer?.cancel()
                        startTimer(remainingTimeInMillis)
                    } else if (remainingTimeInMillis == 0L) {
                        isRewardReady = true
                    }
                    isInited = true
                }
            } else {
                // Reuses the bound views and only rebuilds the timer from the last saved tick.
                this.view?.let {
                    remainingTimeInMillis =
                        SecurePreferences.getLong(TREASURE_OPEN_REMAINING_TIME,-1L)
                    if (remainingTimeInMillis == (-1L)) {
                        remainingTimeInMillis = (maxProgress * 1000L)
                    }
                    if (remainingTimeInMillis > 0) {//待领取的剩余开箱时间>0
                        isRewardReady = false
                        countDownTimer?.cancel()
                        startTimer(remainingTimeInMillis)
                    } else if (remainingTimeInMillis == 0L) {
                        isRewardReady = true
                    }
                }
            }
            // Shows the open-box text whenever the box is ready, including after a saved 0 with no
            // timer.
            if(isRewardReady){
                taskBar.text = getString(R.string.task_open_treasure_text)
            }
        } catch (e: Exception) {
            // Failures here are only logged, with no toast.
            ElretoLog.e(TAG, "TreasureTaskFragment onResume with exception = ${e.message}")
        }
    }

    /**
     * 将毫秒数据转化为分(mm):秒(ss)
     * @param millis 毫秒数据
     * @return mm:ss格式的字符串
     */
    fun formatMillisToMinutesAndSeconds(millis: Long): String {
        // Integer division drops the leftover milliseconds. 125999 ms becomes 125 s, or "02:05".
        // Minutes are not capped at 59, so 3600000 ms gives "60:00".
        val totalSeconds = millis / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return formatTime(minutes.toInt(), seconds.toInt())
    }

    /**
     * 获取mm:ss格式的字符串
     * @param minutes 分钟
     * @param seconds 秒
     * @param locale 格式化使用的区域
     * @return mm:ss格式的字符串
     */
    private fun formatTime(minutes: Int, seconds: Int, locale: Locale = Locale.getDefault()): String {
        // Each field is zero-padded to at least two digits in the given locale.
        return String.format(locale, "%02d:%02d", minutes, seconds)
    }

    // 开箱动画
    private fun openTreasureChest() {
        // 立即切换为打开后的图片
        treasureBox.setImageResource(openImageRes)

        // 定义动画
        val rotate = ObjectAnimator.ofFloat(treasureBox, "rotation", 0f, 360f).apply {
            // Rotation and both scale pulses all last 500 ms and run together. The scale goes 1 to
            // 1.2 and back to 1.
            duration = 500
        }
        val scaleUpX = ObjectAnimator.ofFloat(treasureBox, "scaleX", 1f, 1.2f, 1f).apply {
            duration = 500
        }
        val scaleUpY = ObjectAnimator.ofFloat(treasureBox, "scaleY", 1f, 1.2f, 1f).apply {
            duration = 500
        }

        // 组合动画
        AnimatorSet().apply {
            playTogether(rotate, scaleUpX, scaleUpY)
            // The open-box image is shown only while the animation runs, and this listener puts
            // the closed image back at the end.
            addListener(SimpleAnimatorListener {
                // 动画结束后恢复原图
                treasureBox.setImageResource(originalImageRes)
            })
            start()
        }
    }

    // 辅助类：简化 AnimatorListener 实现
    class SimpleAnimatorListener(private val onEnd: () -> Unit) : Animator.AnimatorListener {
        /**
         * Only the end callback is forwarded. Start, cancel and repeat do nothing.
         */
        override fun onAnimationEnd(animation: Animator) = onEnd()
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }
}
