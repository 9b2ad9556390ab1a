/*
 * Tracks a short-video watching task whose progress is counted in whole minutes against a sorted
 * list of reward nodes. Progress counters live in SecurePreferences through the companion
 * properties, and the full TaskInfo is stored there as JSON. updateTaskStatus either adopts the
 * server's status or keeps newer local progress and returns a claim event. updateTaskProgress adds
 * watched seconds, moves the current and next nodes forward, and may post a claim notification.
 * Reads go through getTaskStatus, which drops state belonging to a different logged-in user.
 */
package com.elreto.klduanju.task

import android.content.Context
import android.os.Build
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.model.SeriesTaskItem
import com.elreto.klduanju.task.model.TaskEvent
import com.elreto.klduanju.task.model.TaskInfo
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.google.gson.Gson
import java.util.Calendar

/**
 * Single instance per process that holds the application context; its counters are companion
 * properties, so every instance reads the same stored values.
 */
class ShortVideoTaskManager private constructor(private val appContext: Context) {
    companion object {
        private const val TAG = "ShortVideoTaskManager"
        const val SHORT_VIDEO_TASK_STATUS = "short_video_task_status"
        private const val SHORT_VIDEO_CURR_PROGRESS_NODE = "short_video_curr_progress_node"
        private const val SHORT_VIDEO_CURR_PROGRESS = "short_video_curr_progress"
        private const val SHORT_VIDEO_NEXT_PROGRESS_NODE = "short_video_next_progress_node"
        private const val SHORT_VIDEO_LAST_ACTION_TIME = "short_video_last_action_time"
        private const val SHORT_VIDEO_LAST_UPDATE_TIME = "short_video_last_update_time"
        private const val SHORT_VIDEO_CURR_COUNTDOWN_REWARD_COUNT =
            "short_video_curr_countdown_reward_count"
        private const val SHORT_VIDEO_SYS_REMINDER_STATUS = "short_video_sys_reminder_status"
        private const val SHORT_VIDEO_WATCHED_TIME = "short_video_watched_time"

        @Volatile
        private var instance: ShortVideoTaskManager? = null

        /**
         * Initializes SecurePreferences if needed before any stored value is read, then creates
         * the instance with double-checked locking on the companion.
         */
        fun getInstance(context: Context): ShortVideoTaskManager {
            val appContext = context.applicationContext
            if (!SecurePreferences.isInited()) {
                SecurePreferences.init(appContext)
            }
            return instance ?: synchronized(this) {
                instance ?: ShortVideoTaskManager(appContext).also { instance = it }
            }
        }

        /**
         * Node and progress values are minutes. With nothing stored, the current node reads 0 and
         * the next node reads 1.
         */
        var currProgressNode
            get() = SecurePreferences.getInt(SHORT_VIDEO_CURR_PROGRESS_NODE, 0)
            set(value) = SecurePreferences.putInt(SHORT_VIDEO_CURR_PROGRESS_NODE, value)

        var currProgress
            get() = SecurePreferences.getInt(SHORT_VIDEO_CURR_PROGRESS, 0)
            set(value) = SecurePreferences.putInt(SHORT_VIDEO_CURR_PROGRESS, value)

        var nextProgressNode
            get() = SecurePreferences.getInt(SHORT_VIDEO_NEXT_PROGRESS_NODE, 1)
            set(value) = SecurePreferences.putInt(SHORT_VIDEO_NEXT_PROGRESS_NODE, value)

        /**
         * Action and update times are epoch seconds stored as Int, matching the value computed in
         * updateTaskProgress.
         */
        var lastActionTime
            get() = SecurePreferences.getInt(SHORT_VIDEO_LAST_ACTION_TIME, 0)
            set(value) = SecurePreferences.putInt(SHORT_VIDEO_LAST_ACTION_TIME, value)

        var lastUpdateTime
            get() = SecurePreferences.getInt(SHORT_VIDEO_LAST_UPDATE_TIME, 0)
            set(value) = SecurePreferences.putInt(SHORT_VIDEO_LAST_UPDATE_TIME, value)

        var countdownRewardCount
            get() = SecurePreferences.getInt(SHORT_VIDEO_CURR_COUNTDOWN_REWARD_COUNT, 88)
            set(value) = SecurePreferences.putInt(SHORT_VIDEO_CURR_COUNTDOWN_REWARD_COUNT, value)

        var sysReminderStatus
            get() = SecurePreferences.getBoolean(SHORT_VIDEO_SYS_REMINDER_STATUS, false)
            set(value) = SecurePreferences.putBoolean(SHORT_VIDEO_SYS_REMINDER_STATUS, value)

        var watchedTime
            get() = SecurePreferences.getInt(SHORT_VIDEO_WATCHED_TIME, 0)
            set(value) = SecurePreferences.putInt(SHORT_VIDEO_WATCHED_TIME, value)
    }

    private val gson = Gson()
    private var taskStatus: TaskInfo? = null
    /**
     * Ascending minute thresholds; updateTaskStatus replaces them with the numeric keys of the
     * server's series map.
     */
    private var taskNodeConfig: List<Int> = listOf(1, 5, 30, 60, 90, 120, 180) // 节点配置, 默认配置
    /**
     * Keyed by the node's minute value as a string, e.g. "30", holding each node's rewarded flag
     * and bonus.
     */
    private var seriesTaskItemMap: Map<String, SeriesTaskItem>? = null // 任务进度列表

    init {
        taskStatus?.let {
            // 初始化任务进度列表
            seriesTaskItemMap = it.seriesAllStatus
        }
    }

    /**
     * Reads the cached map without refreshing it; e.g. index 2 with the default nodes looks up key
     * "30". Out-of-range indexes or a missing map give false.
     */
    fun isClaimedByIndex(index: Int): Boolean {
        if (index < 0 || index >= taskNodeConfig.size) return false
        val node = taskNodeConfig[index]
        seriesTaskItemMap?.let {
            return it[node.toString()]?.rewarded == 1
        } ?: return false
    }

    /**
     * Refreshes the status first, so a user switch is reflected, then uses progress itself as the
     * map key.
     */
    fun isClaimedByProgress(progress: Int): Boolean {
        taskStatus = getTaskStatus()
        // 初始化任务进度列表
        seriesTaskItemMap = taskStatus?.seriesAllStatus
        seriesTaskItemMap?.let {
            val node = progress
            return it[node.toString()]?.rewarded == 1
        } ?: return false
    }

    private fun getMaxNodeNum(): Int {
        return taskNodeConfig.size
    }

    /**
     * Writes only when SecurePreferences is ready; serialization or write errors are logged and
     * never reach the caller.
     */
    private fun saveTaskStatus(taskInfo: TaskInfo) {
        if (SecurePreferences.isInited()) {
            try {
                SecurePreferences.putString(SHORT_VIDEO_TASK_STATUS, taskInfo.toJson())
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
    }

    /**
     * 更新任务状态
     * @param status 服务端的任务状态
     * 1. 保存任务状态
     * 2. 判断是否需要领取任务
     * @return String? 需要领取任务时的info, 不需要时返回null
     *        taskEvent TaskEvent对应的Json
     */
    fun updateTaskStatus(status: TaskInfo): String? {
        // Only statuses for the watch_shortvideo script are handled; all others are ignored.
        if (status.scriptName != "watch_shortvideo") {
            return null
        }
        val userInfo = DiscuzAPI.getElretoUserInfo()
        // A server uid of 0 or a logged-out user passes this check; only a clear mismatch between
        // two uids is rejected.
        if (userInfo != null && status.uid != 0 && status.uid != userInfo.uid) {
            return null
        }
        val localTaskInfo = getTaskStatus()
        // Local state wins only if its last action is newer than the server's series action, or
        // its last update is newer than both server times. In both cases lastUpdateTime must also
        // be later than elretoDateline. When local wins, the server status is not stored.
        if (localTaskInfo != null && (lastActionTime > status.seriesLastActionTime || (lastUpdateTime > status.lastUpdate && lastUpdateTime > status.seriesLastActionTime)) && lastUpdateTime > status.elretoDateline) {
            // 本地进度比服务端新, 需要处理奖励
            if (status.seriesLastActionTime == 0) {
                // The server has no series action yet, so local progress is capped at the first
                // node; e.g. progress 45 with the default nodes becomes 1, with next node 5.
                if (currProgress > taskNodeConfig[0]) {
                    currProgress = taskNodeConfig[0]
                    currProgressNode = taskNodeConfig[0]
                    nextProgressNode = taskNodeConfig[1]
                }
            }
            // The claim JSON is returned only when createClaimTaskEvent finds a stored status with
            // a positive uid.
            if (currProgress > 0) {
                val taskEvent = createClaimTaskEvent(currProgress)
                if (taskEvent.code == 1) {
                    return taskEvent.toJson()
                }
            }
        } else {
            // 存储最新的任务状态
            try {
                taskStatus = TaskInfo.fromJson(status.toJson())
                taskStatus?.let {
                    // 初始化任务节点配置
                    seriesTaskItemMap = it.seriesAllStatus
                    if (seriesTaskItemMap != null) {
                        // Non-numeric keys are dropped and the rest are sorted numerically, e.g.
                        // keys "60", "5", "1" become [1, 5, 60]. Later code that indexes the first
                        // node or calls last() needs at least one numeric key.
                        taskNodeConfig = seriesTaskItemMap!!.keys.toList().mapNotNull {
                            it.toIntOrNull()
                        }.sorted()
                    }
                    // 更新本地缓存数据
                    currProgressNode = it.currProgressNode
                    currProgress = it.seriesProgress
                    nextProgressNode = it.nextProgressNode
                    lastActionTime = it.seriesLastActionTime
                    lastUpdateTime = it.lastUpdate
                    // 奖励数更新
                    it.nextPhaseReward?.let {
                        // The countdown reward shown to the user follows the server's next-phase
                        // bonus when one is present.
                        countdownRewardCount = it.bonus
                    }
                    saveTaskStatus(it)
                }
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
        return null
    }

    // 获取任务状态
    fun getTaskStatus(): TaskInfo? {
        TaskUtil.calculateDaysDifference(
            lastActionTime * 1000L,
            Calendar.getInstance().timeInMillis
        )
        val userInfo = DiscuzAPI.getElretoUserInfo()
        // Both sides fall back to 0, so a logged-out user with no cached status keeps the current
        // value.
        if (userInfo?.uid ?: 0 != taskStatus?.uid ?: 0) {
            // 用户变了, 清除内存中的任务状态
            taskStatus = null
        }

        // The cached JSON is adopted only when its uid equals the current user's uid, or 0 when
        // logged out.
        if (taskStatus == null && SecurePreferences.isInited()) {
            // 内存中没有时读取sp里缓存的值
            try {
                val spString = SecurePreferences.getString(SHORT_VIDEO_TASK_STATUS, null)
                spString?.let {
                    val tempTaskStatus = TaskInfo.fromJson(it)
                    tempTaskStatus?.let {
                        // 只能选取相同用户的数据
                        if (it.uid == (userInfo?.uid ?: 0)) {
                            taskStatus = it
                        }
                    }
                }
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
        // May return null when there is no matching status in memory or in storage.
        return taskStatus
    }

    /**
     * 更新任务进度: 更新taskStatus和SharePreference的缓存
     * @param newDuration 新增的观看时长(秒), 小于60时不更新
     */
    fun updateTaskProgress(newDuration: Int): Int? {
        // Non-positive durations change nothing.
        if (newDuration <= 0) return null
        val newActionTime = (System.currentTimeMillis() / 1000).toInt()
        // Rejects durations longer than the time since the last update plus one second; e.g. last
        // update 1000 and now 1100 allow at most 101 seconds.
        if (newDuration > (newActionTime - lastUpdateTime + 1)) {
            ElretoLog.d(
                TAG,
                "newDuration参数非法: newDuration = $newDuration" + ",newActionTime = $newActionTime, lastUpdateTime = $lastUpdateTime"
            )
            return null
        }
        // Progress counts whole minutes: shorter reports add nothing and the seconds left over
        // from longer ones are dropped, e.g. 150 s adds 2.
        if (newDuration < 60) { // 小于60s直接返回
            return null
        }

        // 更新任务: 读取sp中存储的任务时间进行累加
        currProgress += newDuration / 60
        // With the default nodes and progress 32, the reached nodes are [1, 5, 30], so newProgress
        // is 30.
        val needRewardNodes = taskNodeConfig.filter {
            it <= currProgress
        }
        val newProgress = needRewardNodes.maxOrNull()
        var isNeedClaim = false
        if (newProgress != null) {
            // A claim is due only when the highest reached node is past the stored node, e.g. 30
            // after 5.
            isNeedClaim = newProgress > currProgressNode
            // Before any action time is recorded the node is forced to the first node, whatever
            // progress was reached.
            currProgressNode = if (lastActionTime == 0) taskNodeConfig[0] else newProgress
            // The update time advances only once the first node is reached, so below it the window
            // checked above keeps widening.
            lastUpdateTime = newActionTime
            // 当前的进度节点需要奖励的，需要把最后一次的任务操作时间更新到当前时间
            if (isNeedClaim) {
                lastActionTime = lastUpdateTime
            }
        }
        // 更新下一个节点
        val isNextNode = taskNodeConfig.filter {
            it > currProgressNode
        }
        val newNextNode = isNextNode.minOrNull()
        if (newNextNode != null) {
            nextProgressNode = newNextNode
        }
        // 同步到本地的taskStatus
        taskStatus = getTaskStatus()
        taskStatus?.let {
            it.currProgressNode = currProgressNode
            it.seriesProgress = currProgress
            it.nextProgressNode = nextProgressNode
            it.seriesLastActionTime = lastActionTime
            it.lastUpdate = lastUpdateTime
            // 奖励数更新
            seriesTaskItemMap = it.seriesAllStatus
            seriesTaskItemMap?.get(nextProgressNode.toString())?.let {
                countdownRewardCount = it.bonus
            }
            if (isNeedClaim) {
                // The notification shows the bonus of the node just reached and is sent only on
                // API level 26 or higher.
                seriesTaskItemMap?.get(currProgressNode.toString())?.let {
                    val reward = it.bonus
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // 发送任务状态改变的系统通知
                        this.sendClaimNotification(appContext, reward)
                    }
                }
            }
            saveTaskStatus(it)
        }
        // Returns the node that became claimable, or null when no new node was reached.
        return if (isNeedClaim) currProgressNode else null
    }

    /**
     * 设置系统提示
     */
    fun setTaskReminder(context: Context, hour: Int, minute: Int) {
        TaskUtil.setNextReminder(context, 2300, 130)
    }

    fun cancelTaskReminder(context: Context) {
        // Uses the same 600 that sendClaimNotification passes to TaskUtil.
        TaskUtil.cancelSysNotification(context, 600)
    }

    /**
     * 发送系统提示
     * @param context 上下文
     */
    fun sendClaimNotification(context: Context, rewardCount: Int) {
        // A non-positive reward falls back to the stored countdown reward.
        val reward = if (rewardCount <= 0) countdownRewardCount else rewardCount
        TaskUtil.sendRewardNotification(
            context, 2300, 600, "领取看短视频奖励",
            "点击领取看短视频奖励" + reward + "金币", TaskCenterActivity::class.java
        )
    }

    /**
     * 存储看短视频的奖励
     */
    fun saveCountdownRewardCount(rewardCount: Int) {
        countdownRewardCount = rewardCount
    }

    /**
     * 获取与下一个任务节点对应的奖励
     */
    fun getCountdownRewardCount(): Int {
        return countdownRewardCount
    }

    /**
     * 获取当前的任务节点数
     */
    fun getCurrProgressNode(): Int {
        return currProgressNode
    }

    /**
     * 获取下一个任务节点数
     */
    fun getNextProgressNode(): Int {
        return nextProgressNode
    }

    /**
     * 获取当前的任务进度
     */
    fun getCurrProgress(): Int {
        return currProgress
    }

    /**
     * 获取最大的任务节点数
     */
    fun getMaxProgressNode(): Int {
        // The list is sorted, so this is the largest node; an empty list makes last() throw
        // NoSuchElementException.
        return taskNodeConfig.last()
    }

    /**
     * 获取任务是否是节点时间
     */
    fun isProgressNode(progress: Int): Boolean {
        // Only exact node values match; e.g. 29 gives false with the default nodes.
        return taskNodeConfig.indexOf(progress) >= 0
    }

    /**
     * 存储系统通提示的开关状态
     */
    fun saveReminderStatus(status: Boolean) {
        sysReminderStatus = status
    }

    fun getReminderStatus(): Boolean {
        return sysReminderStatus
    }

    /**
     * 创建上报任务状态的TaskEvent
     * @param progress 上报的进度
     * @param eventType 事件类型, 默认值"short_video_event"
     */
    fun createClaimTaskEvent(progress: Int, eventType: String = "short_video_event"): TaskEvent {
        // Without a stored status for the current user only code 0 is set; code becomes 1 only
        // when the status has a positive uid.
        val taskEvent = TaskEvent()
        taskEvent.code = 0 // 默认未登录
        getTaskStatus()?.let {
            if (it.uid > 0) {
                taskEvent.code = 1
            }
            taskEvent.uid = it.uid
            taskEvent.taskId = it.taskId
            taskEvent.taskType = it.scriptName
            taskEvent.eventType = eventType
            taskEvent.isSeries = it.isSeries
            taskEvent.progress = progress
            // Times and the current node come from the stored counters, not from the status
            // object.
            taskEvent.lastUpdateTime = lastUpdateTime
            taskEvent.currProgressNode = currProgressNode
            taskEvent.lastActionTime = lastActionTime
            // Marks whether the reported progress equals a node exactly, using the same test as
            // isProgressNode.
            if (taskNodeConfig.indexOf(progress) >= 0) {
                taskEvent.isProgressNode = 1
            } else {
                taskEvent.isProgressNode = 0
            }
        }
        return taskEvent
    }
}
