/*
 * Tracks a treasure-chest task whose progress moves through numbered nodes, mirroring a backend
 * TaskInfo both in memory and in SecurePreferences. updateTaskStatus takes server snapshots,
 * copies their fields into the preference-backed companion properties and rebuilds the node list
 * from the series map. updateTaskProgress advances progress locally, no faster than the progress
 * duration allows, and writes the result back into the cached TaskInfo. Node list, series map and
 * cached status live in the companion, so every caller shares them, and SecurePreferences must be
 * initialised (getInstance does this) before any property is read.
 */
package com.elreto.klduanju.task

import android.content.Context
import android.widget.Toast
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.model.SeriesTaskItem
import com.elreto.klduanju.task.model.TaskEvent
import com.elreto.klduanju.task.model.TaskInfo
import com.elreto.klduanju.task.model.TreasureTaskInfo
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.google.gson.Gson

/**
 * 宝箱任务管理类
 * */
class TreasureTaskManager private constructor(private val appContext: Context) {
    private val gson = Gson()
    /**
     * Derived each time from the current node list, so it changes whenever applySeriesStatus
     * replaces that list.
     */
    private val maxNodeNum: Int
    get() = taskNodeConfig.size

    companion object {
        private const val TAG = "TreasureTaskManager";

        /**
         * Volatile so the unsynchronised first read in getInstance sees an instance that is fully
         * built.
         */
        @Volatile
        private var instance: TreasureTaskManager? = null

        const val TREASURE_TASK_STATUS = "treasure_task_status"
        /**
         * In-memory copy of the task; null until getTaskStatus loads it from preferences or
         * updateTaskStatus sets it.
         */
        private var taskStatus: TaskInfo? = null

        private const val TREASURE_CURR_PROGRESS_NODE = "treasure_curr_progress_node"
        private const val TREASURE_CURR_PROGRESS = "treasure_curr_progress"
        private const val TREASURE_NEXT_PROGRESS_NODE = "treasure_next_progress_node"
        private const val TREASURE_LAST_ACTION_TIME = "treasure_last_action_time"
        private const val TREASURE_LAST_UPDATE_TIME = "treasure_last_update_time"

        // 倒计时期望领取的奖励数量
        private const val TREASURE_CURR_COUNTDOWN_REWARD_COUNT = "treasure_curr_countdown_reward_count"
        // 宝箱当前节点期望领取的奖励数量
        private const val TREASURE_CURR_NODE_REWARD_COUNT = "treasure_curr_node_reward_count"

        private const val TREASURE_OPEN_REMAINING_TIME = "treasure_open_remaining_time"

        private const val TREASURE_SYS_REMINDER_STATUS = "treasure_sys_reminder_status"

        /**
         * Default node list, used until a series map arrives; applySeriesStatus then replaces it
         * with the map's integer keys.
         */
        private var taskNodeConfig: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)
        /**
         * taskStatus is still null at this point, so this starts null and is filled only by
         * applySeriesStatus, updateTaskProgress or getRewardCountByProgress.
         */
        private var seriesTaskItemMap: Map<String, SeriesTaskItem>? = taskStatus?.getSeriesAllStatus()

        /**
         * Initialises SecurePreferences before building the singleton with double-checked locking;
         * only the application context is kept.
         */
        fun getInstance(context: Context): TreasureTaskManager {
            val appContext = context.applicationContext
            if (!SecurePreferences.isInited()) {
                SecurePreferences.init(appContext)
            }

            return instance ?: synchronized(this) {
                instance ?: TreasureTaskManager(appContext).also {
                    instance = it
                }
            }
        }

        /**
         * Each companion property reads or writes SecurePreferences on every access, with no
         * in-memory caching; defaults apply until a value is first stored.
         */
        var currProgressNode: Int
            get() = SecurePreferences.getInt(TREASURE_CURR_PROGRESS_NODE, 0)
            set(value) = SecurePreferences.putInt(TREASURE_CURR_PROGRESS_NODE, value)

        var currProgress: Int
            get() = SecurePreferences.getInt(TREASURE_CURR_PROGRESS, 0)
            set(value) = SecurePreferences.putInt(TREASURE_CURR_PROGRESS, value)

        var nextProgressNode: Int
            get() = SecurePreferences.getInt(TREASURE_NEXT_PROGRESS_NODE, 1)
            set(value) = SecurePreferences.putInt(TREASURE_NEXT_PROGRESS_NODE, value)

        var lastActionTime: Int
            get() = SecurePreferences.getInt(TREASURE_LAST_ACTION_TIME, 0)
            set(value) = SecurePreferences.putInt(TREASURE_LAST_ACTION_TIME, value)

        var lastUpdateTime: Int
            get() = SecurePreferences.getInt(TREASURE_LAST_UPDATE_TIME, 0)
            set(value) = SecurePreferences.putInt(TREASURE_LAST_UPDATE_TIME, value)

        /**
         * Both reward counts default to 88 until a bonus from the series map is stored.
         */
        var countdownRewardCount: Int
            get() = SecurePreferences.getInt(TREASURE_CURR_COUNTDOWN_REWARD_COUNT, 88)
            set(value) = SecurePreferences.putInt(TREASURE_CURR_COUNTDOWN_REWARD_COUNT, value)

        var currNodeRewardCount: Int
            get() = SecurePreferences.getInt(TREASURE_CURR_NODE_REWARD_COUNT, 88)
            set(value) = SecurePreferences.putInt(TREASURE_CURR_NODE_REWARD_COUNT, value)

        /**
         * Not read or written anywhere else in this class.
         */
        var remainingTimeInMillis: Long
            get() = SecurePreferences.getLong(TREASURE_OPEN_REMAINING_TIME, 0L)
            set(value) = SecurePreferences.putLong(TREASURE_OPEN_REMAINING_TIME, value)

        var sysReminderStatus: Boolean
            get() = SecurePreferences.getBoolean(TREASURE_SYS_REMINDER_STATUS, false)
            set(value) = SecurePreferences.putBoolean(TREASURE_SYS_REMINDER_STATUS, value)
    }

    /**
     * 按进度节点来区分节点是否已领取
     * 以后台返回为准
     * */
    fun isClaimedByIndex(index: Int): Boolean {
        // The index picks a node value, and that value, as a string, is the key into the series
        // map; out-of-range indices and missing entries give false.
        if (index >= 0 && index < taskNodeConfig.size) {
            val key = taskNodeConfig[index]
            seriesTaskItemMap?.let { tempMap ->
                tempMap.get(key.toString())?.let {
                    return it.rewarded == 1
                }
            }
        }

        return false;
    }

    /**
     * 按进行度来判断是否已领取
     * 以后台返回为准
     * */
    fun isClaimedByProgress(progress: Int): Boolean {
        // Looks up the progress value directly as a map key, so a progress that is not a node key
        // reports false.
        seriesTaskItemMap?.let {
            it.get(progress.toString())?.let {
                return it.rewarded == 1;
            }
        }

        return false;
    }

    /**
     * 保存宝箱任务信息
     * */
    fun saveTaskStatus(taskStatus: TaskInfo) {
        // Writes are skipped silently when preferences are not initialised; serialisation errors
        // are only logged.
        if (SecurePreferences.isInited()) {
            try {
                SecurePreferences.putString(TREASURE_TASK_STATUS, taskStatus.toJson())
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
    }

    /**
     * Returns null after storing a snapshot, or the JSON of a claim event when a fresh snapshot
     * arrives for a task that is already cached.
     */
    fun updateTaskStatus(status: TaskInfo): String? {
        if (status.scriptName != "treasure") {
            // 不是宝箱任务
            return null
        }

        val bwUser = DiscuzAPI.getElretoUserInfo()
        // The uid match is checked only when a user is logged in and the snapshot carries a uid;
        // otherwise the snapshot is accepted.
        if (bwUser != null && status.uid != 0) {
            if (status.uid != bwUser.uid) {
                // 当前用户与缓存的用户不匹配
                return null;
            }
        }

        // A snapshot with no action time and no update time but a positive dateline, arriving
        // while a status is cached, triggers a claim event built from the cached state; it is
        // returned only if that cached uid is positive, and the cache is then left unchanged.
        if (getTaskStatus() != null && status.seriesLastActionTime == 0) {
            if (status.lastUpdate == 0 && status.elretoDateline > 0) {
                val ev = createClaimTaskEvent(1)
                if (ev.code == 1) {
                    return ev.toJson();
                }
            }
        }

        try {
            // The JSON round trip gives a separate TaskInfo, so later edits to the cache do not
            // reach the caller's object.
            taskStatus = TaskInfo.fromJson(status.toJson())
            taskStatus?.let {
                // Rebuilds the node list first so later lookups use the server's nodes.
                applySeriesStatus(it)

                currProgressNode = it.currProgressNode
                currProgress = it.seriesProgress
                nextProgressNode = it.nextProgressNode
                lastActionTime = it.seriesLastActionTime
                lastUpdateTime = it.lastUpdate

                // Only updates the countdown reward when the snapshot has a next-phase reward.
                it.nextPhaseReward?.let {
                    countdownRewardCount = it.bonus
                }

                saveTaskStatus(it)
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }

        return null
    }

    private fun applySeriesStatus(task: TaskInfo) {
        seriesTaskItemMap = task.getSeriesAllStatus()
        // Keys that are not integers are dropped, and node order follows the map's key order.
        seriesTaskItemMap?.let { tempMap ->
            // 节点配置以后台返回的节点为准
            taskNodeConfig = tempMap.keys.toList().mapNotNull { key -> key.toIntOrNull() }
        }
    }

    fun getTaskStatus(): TaskInfo? {
        // Loads from preferences only on the first call; later calls return the in-memory copy.
        if (taskStatus == null) {
            if (SecurePreferences.isInited()) {
                try {
                    val jsonTaskInfo = SecurePreferences.getString(TREASURE_TASK_STATUS,null)
                    jsonTaskInfo?.let {
                        taskStatus = TaskInfo.fromJson(it)
                        taskStatus?.let { status -> applySeriesStatus(status) }
                    }
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
            }
        }

        return taskStatus
    }

    /**
     * 进度增加
     * @param treasureTaskInfo 进度增加的宝箱任务信息对象
     * @return 当前进度达到的节点, 可为空
     * */
    fun updateTaskProgress(increaseProgress: Int = 1, treasureTaskInfo: TreasureTaskInfo? = null): Int? {
        // Zero or negative increments are ignored.
        if (increaseProgress < 1) {
            return null
        }

        // 未配置时默认 5 分钟更新一次进度
        val progressDuration = getTaskStatus()?.getProgressDuration()?.takeIf { it > 0 } ?: 5
        // Times are stored as whole seconds since the epoch in an Int.
        val newUpdateTime = (System.currentTimeMillis() / 1000).toInt();
        // With the default duration of 5, an update is accepted only when at least 300 seconds
        // have passed since lastUpdateTime.
        if (newUpdateTime - lastUpdateTime < progressDuration * 60) {
            ElretoLog.d(TAG, "updateTaskProgress()参数非法: increaseProgress = $increaseProgress" +
                    ",newUpdateTime = $newUpdateTime, lastUpdateTime = $lastUpdateTime")
            return null
        }

        // The increment is persisted before node handling, so it sticks even if no node is
        // reached.
        currProgress += increaseProgress;

        var newNodeReached = false

        // 处理新进度所在节点
        val newTmpNode = taskNodeConfig.filter { it <= currProgress }.maxOrNull()
        // A null here, with progress still below every node, leaves lastUpdateTime unchanged.
        newTmpNode?.let {
            newNodeReached = it > currProgressNode
            // Until an action time exists, the first reached node is pinned to the first
            // configured one: with nodes 1 to 10, lastActionTime 0 and progress going from 0 to 3,
            // the node becomes 1, newNodeReached is true and lastActionTime is set.
            currProgressNode = if (lastActionTime == 0) taskNodeConfig[0] else it
            lastUpdateTime = newUpdateTime

            if (newNodeReached) {
                lastActionTime = lastUpdateTime
            }
        }

        // 处理下一个待达到的节点
        val nextReachingNode = taskNodeConfig.filter { it > currProgressNode }.minOrNull()
        // After the last node, the previous next node is kept.
        nextProgressNode = nextReachingNode ?: nextProgressNode

        // 回填数据, 做本地缓存
        getTaskStatus()?.let {
            // Copies the local state into the cached TaskInfo so the saved JSON matches the
            // preferences.
            it.currProgressNode = currProgressNode
            it.seriesProgress = currProgress
            it.nextProgressNode = nextProgressNode
            it.seriesLastActionTime = lastActionTime
            it.lastUpdate = lastUpdateTime

            // Refreshes the shared map from the cached status before reading bonuses.
            seriesTaskItemMap = it.getSeriesAllStatus();
            val tempMaps = seriesTaskItemMap
            // The countdown reward follows the bonus of the next node, when that node has an
            // entry.
            tempMaps?.get(nextProgressNode.toString())?.let { item ->
                countdownRewardCount = item.bonus
            }

            // The node reward is refreshed only when this call reached a new node.
            if (newNodeReached) {
                tempMaps?.get(currProgressNode.toString())?.let { item ->
                    currNodeRewardCount = item.bonus
                }
            }

            saveTaskStatus(it)
        }
        // The caller gets the node only on the call that reached it, for example 1 in the trace
        // above, and null otherwise.
        return if (newNodeReached) currProgressNode else null;
    }

    /**
     * 设置定时提醒
     * */
    fun setTaskReminder(context: Context, hour: Int, minute: Int) {
        // 提醒时间 hour minute 参数暂时不用
        TaskUtil.setNextReminder(context, 3000, 110);
    }

    /**
     * Uses the same 300 that sendClaimNotification passes when it posts the notification.
     */
    fun cancelTaskReminder(context: Context) {
        TaskUtil.cancelSysNotification(context, 300);
    }

    /**
     *  发送奖励领取系统通知
     * */
    fun sendClaimNotification(context: Context, rewardCount: Int) {
        try {
            val toastMsg = "宝箱已经准备好,请到福利中心开启"
            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show()
            // A non-positive count falls back to the stored countdown reward, 88 if none was
            // saved.
            val tmpRewardCount = if (rewardCount > 0) rewardCount else countdownRewardCount
            val rewardMsg = "宝箱已经准备好，请到福利中心开启，领取${tmpRewardCount}金币"
            TaskUtil.sendRewardNotification(context, 3000, 300, "开宝箱领金币", rewardMsg,
                TaskCenterActivity::class.java);
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message);
            val msg = "TreasureTaskFragment showRewardTips exception with e = $e";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    fun saveCountdownRewardCount(rewardCount: Int) {
        countdownRewardCount = rewardCount
    }

    fun getCountdownRewardCount(): Int {
        return countdownRewardCount;
    }

    /**
     * 当前进度点
     * */
    fun getCurrProgressNode(): Int {
        return currProgressNode
    }

    fun getNextProgressNode(): Int {
        return nextProgressNode
    }

    fun getCurrProgress(): Int {
        return currProgress
    }

    fun getMaxProgressNode(): Int {
        // Gives the final entry in list order, 10 for the default list; it throws
        // NoSuchElementException when the list is empty.
        return taskNodeConfig.last()
    }

    /**
     * Returns the bonus of the map entry keyed by progress, otherwise the stored node reward, and
     * 0 for progress of 0 or less.
     */
    fun getRewardCountByProgress(progress: Int = currProgressNode): Int {
        if (progress > 0) {
            getTaskStatus()?.let {
                seriesTaskItemMap = it.getSeriesAllStatus()
                // Rebuilds the shared map from the cached status before the lookup.
                seriesTaskItemMap?.get(progress.toString())?.let {// 根据进度点进行匹配
                    return it.bonus
                }
            }

            // Also used when no status is cached.
            return currNodeRewardCount
        }

        return 0
    }

    fun isProgressNode(progress: Int): Boolean {
        // Membership test against the current node list, whether default or taken from the server.
        return taskNodeConfig.indexOf(progress) >= 0
    }

    fun saveReminderStatus(status: Boolean) {
        sysReminderStatus = status;
    }

    fun getReminderStatus(): Boolean {
        return sysReminderStatus;
    }

    fun getAllowApply(): Int {
        getTaskStatus()?.let {
            return it.getAllowApply()
        }

        return 0;
    }

    /**
     * With no cached status the event has only code 0 and its defaults; code becomes 1 only for a
     * cached uid above 0.
     */
    fun createClaimTaskEvent(progress: Int, eventType:String = "open_treasure_event"): TaskEvent {
        val event = TaskEvent()
        event.code = 0;
        getTaskStatus()?.let {
            if (it.uid > 0) {
                event.code = 1
            }

            event.uid = it.uid
            event.taskId = it.taskId
            event.taskType = it.scriptName
            event.eventType = eventType
            event.isSeries = it.isSeries
            event.progress = progress
            // The time and node fields come from preferences, not from the cached TaskInfo.
            event.lastUpdateTime = lastUpdateTime
            event.currProgressNode = currProgressNode
            event.lastActionTime = lastActionTime

            // Marks whether the requested progress is one of the configured nodes.
            if (taskNodeConfig.indexOf(progress) >= 0) {
                event.isProgressNode = 1
            } else {
                event.isProgressNode = 0
            }
        }

        return event
    }
}
