/*
 * Tracks minutes of short-drama watching against a list of minute nodes, keeping progress, current
 * and next node, timestamps and the server's task JSON in SecurePreferences so they survive
 * restarts. Server data enters through updateTaskStatus, which either adopts it (replacing the
 * node list with the keys of seriesAllStatus) or, when local times are newer, returns a claim
 * event JSON for the caller to send. Local playback feeds updateTaskProgress, which adds whole
 * minutes, moves the current and next node, copies these into the cached TaskInfo, saves it, and
 * posts a reward notification on reaching a new node. getTaskStatus serves the cached TaskInfo
 * only while its uid matches the logged-in user.
 */
package com.elreto.klduanju.task

import android.content.Context
import android.os.Build
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.model.SeriesTaskItem
import com.elreto.klduanju.task.model.TaskEvent
import com.elreto.klduanju.task.model.TaskInfo
import com.elreto.klduanju.task.model.WatchDuanjuTaskInfo
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.google.gson.Gson
import java.util.Calendar

/**
 * Singleton: the private constructor means instances come only from getInstance.
 */
class WatchDuanjuManager private constructor(context: Context) {

    companion object {
        private const val TAG = "WatchDuanjuManager"

        const val WATCH_DUANJU_TASK_STATUS = "watch_duanju_task_status"
        private const val WATCH_DUANJU_CURR_PROGRESS_NODE = "watch_duanju_curr_progress_node"
        private const val WATCH_DUANJU_CURR_PROGRESS = "watch_duanju_curr_progress"
        private const val WATCH_DUANJU_NEXT_PROGRESS_NODE = "watch_duanju_next_progress_node"
        private const val WATCH_DUANJU_LAST_ACTION_TIME = "watch_duanju_last_action_time"
        private const val WATCH_DUANJU_LAST_UPDATE_TIME = "watch_duanju_last_update_time"
        private const val WATCH_DUANJU_CURR_COUNTDOWN_REWARD_COUNT = "watch_duanju_curr_countdown_reward_count"

        // 系统提醒是否已设置
        private const val WATCH_DUANJU_SYS_REMINDER_STATUS = "watch_duanju_sys_reminder_status"

        private const val WATCH_DUANJU_WATCHED_TIME = "watch_duanju_watched_time"

        @Volatile
        private var instance: WatchDuanjuManager? = null

        /**
         * SecurePreferences is initialised first because both the companion accessors and the
         * instance read from it; double-checked locking on the volatile field creates one manager
         * bound to the application context, so later callers' contexts are used only for that
         * init.
         */
        fun getInstance(context: Context): WatchDuanjuManager {
            val appContext = context.applicationContext
            if (!SecurePreferences.isInited()) {
                SecurePreferences.init(appContext)
            }
            return instance ?: synchronized(this) {
                instance ?: WatchDuanjuManager(appContext).also { instance = it }
            }
        }

        /**
         * Companion accessors wrap single SecurePreferences keys and need no instance, but they
         * read nothing useful until SecurePreferences has been initialised.
         */
        fun getCurrProgressNode(): Int {
            return SecurePreferences.getInt(WATCH_DUANJU_CURR_PROGRESS_NODE, 0)
        }

        fun setCurrProgressNode(node: Int) {
            SecurePreferences.putInt(WATCH_DUANJU_CURR_PROGRESS_NODE, node)
        }

        fun getCurrProgress(): Int {
            return SecurePreferences.getInt(WATCH_DUANJU_CURR_PROGRESS, 0)
        }

        fun setCurrProgress(currProgress: Int) {
            SecurePreferences.putInt(WATCH_DUANJU_CURR_PROGRESS, currProgress)
        }

        /**
         * Defaults to 1, the first entry of the built-in node list.
         */
        fun getNextProgressNode(): Int {
            return SecurePreferences.getInt(WATCH_DUANJU_NEXT_PROGRESS_NODE, 1)
        }

        fun setNextProgressNode(node: Int) {
            SecurePreferences.putInt(WATCH_DUANJU_NEXT_PROGRESS_NODE, node)
        }

        /**
         * Times are Int seconds since the epoch; 0 means no action recorded yet, which
         * updateTaskProgress uses to pin the first node.
         */
        fun getLastActionTime(): Int {
            return SecurePreferences.getInt(WATCH_DUANJU_LAST_ACTION_TIME, 0)
        }

        fun setLastActionTime(lastActionTime: Int) {
            SecurePreferences.putInt(WATCH_DUANJU_LAST_ACTION_TIME, lastActionTime)
        }

        fun getLastUpdateTime(): Int {
            return SecurePreferences.getInt(WATCH_DUANJU_LAST_UPDATE_TIME, 0)
        }

        fun setLastUpdateTime(lastUpdateTime: Int) {
            SecurePreferences.putInt(WATCH_DUANJU_LAST_UPDATE_TIME, lastUpdateTime)
        }

        /**
         * Returns 88 when nothing is stored; sendClaimNotification shows this value when given a
         * non-positive reward.
         */
        fun getCountdownRewardCount():Int {
            return SecurePreferences.getInt(WATCH_DUANJU_CURR_COUNTDOWN_REWARD_COUNT, 88)
        }

        fun setCountdownRewardCount(count: Int) {
            SecurePreferences.putInt(WATCH_DUANJU_CURR_COUNTDOWN_REWARD_COUNT, count)
        }

        fun setSysReminderStatus(status: Boolean) {
            SecurePreferences.putBoolean(WATCH_DUANJU_SYS_REMINDER_STATUS, status)
        }

        fun getSysReminderStatus(): Boolean {
            return SecurePreferences.getBoolean(WATCH_DUANJU_SYS_REMINDER_STATUS, false)
        }

        fun setWatchedTime(time: Int) {
            SecurePreferences.putInt(WATCH_DUANJU_WATCHED_TIME, time)
        }

        fun getWatchedTime(): Int {
            return SecurePreferences.getInt(WATCH_DUANJU_WATCHED_TIME, 0)
        }
    }

    private val gson = Gson()
    private val appContext = context
    private var taskStatus: TaskInfo? = null
    /**
     * Keyed by node minute as a string, e.g. "30"; rewarded == 1 marks a claimed node.
     */
    private var seriesTaskItemMap: Map<String, SeriesTaskItem>? = null

    // 配置服务器返回的节点
    private var taskNodeConfig: List<Int> = listOf(1, 5, 30, 60, 90,120, 180) // 1分钟，5分钟，30分钟，60分钟，90分钟，120分钟, 180分钟

    /**
     * taskStatus is still null here, so the map starts null and isClaimedByIndex returns false
     * until a status is loaded.
     */
    init {
        seriesTaskItemMap = taskStatus?.seriesAllStatus
    }

    /**
     * Reads the cached map without reloading, unlike isClaimedByProgress; an index outside the
     * list returns false.
     */
    fun isClaimedByIndex(index: Int): Boolean {
        if (index < 0 || index >= taskNodeConfig.size) {
            return false
        }
        val key = taskNodeConfig[index].toString()
        return seriesTaskItemMap?.get(key)?.rewarded == 1
    }

    /**
     * Refreshes the cache through getTaskStatus first, so a user switch empties the map; progress
     * is the node's minute value, not its index.
     */
    fun isClaimedByProgress(progress: Int): Boolean {
        taskStatus = getTaskStatus()
        seriesTaskItemMap = taskStatus?.seriesAllStatus
        val key = progress.toString()
        return seriesTaskItemMap?.get(key)?.rewarded == 1
    }

    private fun getMaxNodeNum(): Int {
        return taskNodeConfig.size
    }

    private fun saveTaskStatus(taskStatus: TaskInfo) {
        // Nothing is written before SecurePreferences is initialised; serialisation errors are
        // only logged.
        if (SecurePreferences.isInited()) {
            try {
                SecurePreferences.putString(WATCH_DUANJU_TASK_STATUS, taskStatus.toJson())
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
    }

    /**
     * Returns non-null only when local data is newer and a claim event with code 1 could be built;
     * a status for another script returns null untouched.
     */
    fun updateTaskStatus(status: TaskInfo) :String? {
        if (status.scriptName != "watch_duanju") {
            // 不是观看短剧的任务
            return null
        }
        var currUserInfo = DiscuzAPI.getElretoUserInfo()
        // A status uid of 0, or no logged-in user, skips the user check.
        if (currUserInfo != null && status.uid != 0 && status.uid != currUserInfo.uid) {
            // 用户ID不一致
            return null
        }

        // Local wins when a cached status exists, local update time is after the server's
        // elretoDateline, and either local action time is after the server's, or local update time
        // is after both server lastUpdate and server action time. Example: local action 1000 vs
        // server 900, local update 1200 vs dateline 1100 gives the local branch.
        if (getTaskStatus() != null && (getLastActionTime() > status.seriesLastActionTime ||
                    (getLastUpdateTime() > status.lastUpdate && getLastUpdateTime() > status.seriesLastActionTime)) &&
            getLastUpdateTime() > status.elretoDateline) {
            // 本地进度比服务器新，生成领取事件交给调用方
            if (status.seriesLastActionTime == 0 && getCurrProgress() > taskNodeConfig[0]) {
                setCurrProgress(taskNodeConfig[0])
                setCurrProgressNode(taskNodeConfig[0])
                setNextProgressNode(taskNodeConfig[1])
            }
            if (getCurrProgress() > 0) {
                val taskEvent = createClaimTaskEvent(getCurrProgress())
                if (taskEvent.code == 1) {
                    return taskEvent.toJson()
                }
            }
            return null
        }

        // 保存配置数据
        try {
            taskStatus = TaskInfo.fromJson(status.toJson())
            // Server values overwrite every stored progress field, so local minutes the server has
            // not seen are replaced.
            taskStatus?.let {
                seriesTaskItemMap = it.seriesAllStatus
                seriesTaskItemMap?.let {
                    // Keys that are not integers are dropped from the node list.
                    taskNodeConfig = it.keys.mapNotNull { it.toIntOrNull() }
                }
                // 更新进度、节点
                setCurrProgressNode(it.currProgressNode)
                setCurrProgress(it.seriesProgress)
                setNextProgressNode(it.nextProgressNode)
                setLastActionTime(it.seriesLastActionTime)
                setLastUpdateTime(it.lastUpdate)
                // 更新下一个阶段奖励
                it.nextPhaseReward?.let {
                    setCountdownRewardCount(it.bonus)
                }
                saveTaskStatus(it)
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }
        return null
    }

    fun getTaskStatus(): TaskInfo? {
        TaskUtil.calculateDaysDifference(getLastActionTime() * 1000L, Calendar.getInstance().timeInMillis)
        // A logged-out user counts as uid 0; a cached status for another uid is dropped and the
        // stored JSON is accepted only if its uid matches too, so a user switch yields null.
        val uid = DiscuzAPI.getElretoUserInfo()?.uid ?: 0
        if (uid != taskStatus?.uid ?: 0) {
            taskStatus = null
        }
        if (taskStatus == null && SecurePreferences.isInited()){
            try {
                SecurePreferences.getString(WATCH_DUANJU_TASK_STATUS, null)?.let {
                    taskStatus = TaskInfo.fromJson(it)
                    if (taskStatus?.uid ?: 0 != uid) {
                        taskStatus = null
                    }
                }
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
        return taskStatus
    }

    /**
     * 累加观看时长，到达新节点时返回该节点
     */
    fun updateTaskProgress(newDuration:Int, watchDuanjuTaskInfo: WatchDuanjuTaskInfo? = null): Int? {
        if (newDuration <= 0) {
            return null
        }
        var hasNode = false
        val newActionTime = (System.currentTimeMillis() / 1000).toInt()
        // Rejects a duration longer than the seconds since the last update plus one; e.g. last
        // update 10 s ago means anything over 11 is refused.
        if (newDuration > newActionTime - getLastUpdateTime() + 1) {
            ElretoLog.d(TAG, "newDuration参数非法: newDuration = $newDuration,newActionTime = $newActionTime, lastUpdateTime = ${getLastUpdateTime()}")
            return null
        }
        // Under 60 seconds adds nothing, and the minute division drops remainders: 150 s adds 2
        // minutes.
        if (newDuration < 60) {
            return null
        }
        // 进度 累加时长
        setCurrProgress(getCurrProgress() + newDuration / 60)
        val totalCurrProgress = getCurrProgress()
        // 最大节点
        val maxNode = getMaxProgressNode()
        // Past the last node, once it has been reached, the new progress stays stored, but nodes,
        // times and the cached status are left untouched.
        if (totalCurrProgress > maxNode && getCurrProgressNode() >= maxNode) {
            // 完成了
            return null
        }

        // 到达节点
        val currNode = taskNodeConfig.filter { it <= totalCurrProgress }.maxOrNull()
        // currNode is the largest node not above progress, e.g. 35 minutes gives 30; it is null
        // below the first node, leaving node and update time unchanged.
        currNode?.let {
            if (it > getCurrProgressNode()) {
                hasNode = true
            }
            // With no recorded action the first node is stored whatever was reached: progress 6
            // reaches 5, hasNode is set, but node 1 is stored and returned.
            if (getLastActionTime() == 0) {
                setCurrProgressNode(taskNodeConfig[0])
            } else {
                setCurrProgressNode(it)
            }
            // Update time advances only when some node has been reached, so the duration check
            // above measures from that call.
            setLastUpdateTime(newActionTime)
            if (hasNode) {
                // Action time advances only when a new node is reached.
                setLastActionTime(getLastUpdateTime())
            }
        }
        // 下一节点
        val nextNode = taskNodeConfig.filter { it > getCurrProgressNode() }.minOrNull()
        // At the last node there is no larger entry, so the stored next node keeps its old value.
        nextNode?.let {
            setNextProgressNode(it)
        }
        // If no matching cached status exists, nothing is copied or saved and no notification is
        // sent, though the preference values above are already written.
        taskStatus = getTaskStatus()
        taskStatus?.let {
            it.currProgressNode = getCurrProgressNode()
            it.seriesProgress = getCurrProgress()
            it.nextProgressNode = getNextProgressNode()
            it.seriesLastActionTime = getLastActionTime()
            it.lastUpdate = getLastUpdateTime()
            seriesTaskItemMap = it.seriesAllStatus
            // The countdown reward follows the bonus of the new next node.
            seriesTaskItemMap?.get(getNextProgressNode().toString())?.let {
                // 更新倒计时时长和奖励
                setCountdownRewardCount(it.bonus)
            }
            if (hasNode) {
                // 发送领取金币通知
                seriesTaskItemMap?.get(getCurrProgressNode().toString())?.let {
                    val rewardCount = it.bonus
                    // Notifications are posted only on API 26 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sendClaimNotification(appContext, rewardCount)
                    }
                }
            }
            saveTaskStatus(it)
        }
        // Returns the stored current node, which is the first node in the no-action case.
        return if (hasNode) {
            getCurrProgressNode()
        } else {
            null
        }
    }

    fun setTaskReminder(context: Context, hour: Int, minute: Int) {
        // 设置提醒任务
        TaskUtil.setNextReminder(context, 2200, 130)
    }

    fun cancelTaskReminder(context: Context) {
        TaskUtil.cancelSysNotification(context, 500)
    }

    fun sendClaimNotification(context: Context, rewardCount: Int) {
        // 创建通知（通过 TaskCenterActivity 跳转到任务列表界面）
        val count = if (rewardCount <= 0) getCountdownRewardCount() else rewardCount
        TaskUtil.sendRewardNotification(
            context,
            2200,
            500,
            "领取看短剧奖励",
            "点击领取看短剧奖励${count}金币",
            TaskCenterActivity::class.java
        )
    }

    /**
     * Throws if the list is empty, e.g. after a server status whose seriesAllStatus has no integer
     * keys.
     */
    fun getMaxProgressNode(): Int {
        return taskNodeConfig.last()
    }

    fun getCurrProgressNode(): Int {
        return Companion.getCurrProgressNode()
    }

    fun getNextProgressNode(): Int {
        return Companion.getNextProgressNode()
    }

    /**
     * Matches exact minute values only, e.g. 30 but not 31.
     */
    fun isProgressNode(progress: Int): Boolean {
        return taskNodeConfig.indexOf(progress) >=0
    }

    fun getCountdownRewardCount(): Int {
        return Companion.getCountdownRewardCount()
    }

    fun saveCountdownRewardCount(rewardCount: Int) {
        setCountdownRewardCount(rewardCount)
    }

    fun getCurrProgress(): Int {
        return Companion.getCurrProgress()
    }

    fun saveReminderStatus(status: Boolean) {
        Companion.setSysReminderStatus(status)
    }

    fun getReminderStatus():Boolean {
        return  Companion.getSysReminderStatus()
    }

    /**
     * code is 1 only when a matching cached status exists with uid above 0; otherwise the event
     * keeps code 0 and, without a status, every other field unset. updateTaskStatus forwards only
     * code 1 events.
     */
    fun createClaimTaskEvent(progress: Int, eventType: String = "watch_duanju_event"): TaskEvent {
        val taskEvent = TaskEvent()
        taskEvent.code=0
        getTaskStatus()?.let {
            if (it.uid > 0) {
                taskEvent.code=1
            }
            taskEvent.uid = it.uid
            taskEvent.taskId = it.taskId
            taskEvent.taskType = it.scriptName
            taskEvent.eventType = eventType
            taskEvent.isSeries = it.isSeries
            taskEvent.progress = progress
            taskEvent.lastUpdateTime = getLastUpdateTime()
            // 保存节点
            taskEvent.currProgressNode = getCurrProgressNode()
            taskEvent.lastActionTime = getLastActionTime()
            if (taskNodeConfig.indexOf(progress) >=0) {
                taskEvent.isProgressNode = 1
            } else {
                taskEvent.isProgressNode = 0
            }
        }
        return taskEvent
    }
}
