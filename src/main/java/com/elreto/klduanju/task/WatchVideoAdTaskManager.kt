/*
 * Tracks the watch_videoad task's progress, current and next milestone nodes, and stage rewards.
 * Scalar values live in companion properties that read and write SecurePreferences directly. The
 * singleton also caches the task JSON, the node list and the per-node reward map in memory.
 * updateTaskStatus takes a reported TaskInfo, rebuilds the node list from its seriesAllStatus
 * keys, and writes both the scalars and the JSON. updateTaskProgress adds one unit per call,
 * advances the nodes, persists the result and sends a claim notification when a new node is
 * reached. getInstance must run first, because it initializes SecurePreferences.
 */
package com.elreto.klduanju.task

import android.content.Context
import android.os.Build
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.login.model.ElretoUserInfo
import com.elreto.klduanju.task.model.SeriesTaskItem
import com.elreto.klduanju.task.model.TaskEvent
import com.elreto.klduanju.task.model.TaskInfo
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.google.gson.Gson
import java.util.Calendar

// 观看广告视频任务(watch_videoad): 管理进度、进度节点和阶段奖励的状态
class WatchVideoAdTaskManager private constructor(context: Context) {
    /**********************************************************************************************
     * 静态对象
     *********************************************************************************************/
    companion object {
        private const val TAG = "WatchVideoAdTaskManager"

        // 文件保存任务详情
        const val WATCH_VIDEOAD_TASK_STATUS = "watch_videoad_task_status"

        // 当前达到的进度节点
        private const val WATCH_VIDEOAD_CURR_PROGRESS_NODE =
            "watch_videoad_curr_progress_node"

        // 累计进度
        private const val WATCH_VIDEOAD_CURR_PROGRESS = "watch_videoad_curr_progress"

        // 下一节点
        private const val WATCH_VIDEOAD_NEXT_PROGRESS_NODE =
            "watch_videoad_next_progress_node"

        // 上次达到新节点的时间
        private const val WATCH_VIDEOAD_LAST_ACTION_TIME = "watch_videoad_last_action_time"

        // 最后状态更新的时间
        private const val WATCH_VIDEOAD_LAST_UPDATE_TIME = "watch_videoad_last_update_time"

        // 下一阈值节点的领取奖励数(金币)
        private const val WATCH_VIDEOAD_NEXT_REWARD_COUNT = "watch_videoad_next_reward_count"


        // 当前达到的进度节点
        var currProgressNode: Int
            get() = SecurePreferences.getInt(WATCH_VIDEOAD_CURR_PROGRESS_NODE, 0)
            set(currProgressNode) = SecurePreferences.putInt(
                WATCH_VIDEOAD_CURR_PROGRESS_NODE,
                currProgressNode
            )

        // 累计进度
        var currProgress: Int
            get() = SecurePreferences.getInt(WATCH_VIDEOAD_CURR_PROGRESS, 0)
            set(currProgress) = SecurePreferences.putInt(
                WATCH_VIDEOAD_CURR_PROGRESS,
                currProgress
            )
        var nextProgressNode: Int
            get() = SecurePreferences.getInt(WATCH_VIDEOAD_NEXT_PROGRESS_NODE, 1)
            set(nextProgressNode) = SecurePreferences.putInt(
                WATCH_VIDEOAD_NEXT_PROGRESS_NODE, nextProgressNode)

        // 上次达到新节点的时间
        var lastActionTime: Int
            get() = SecurePreferences.getInt(WATCH_VIDEOAD_LAST_ACTION_TIME, 0)
            set(lastActionTime) = SecurePreferences.putInt(
                WATCH_VIDEOAD_LAST_ACTION_TIME,
                lastActionTime
            )

        // 最后状态更新的时间
        var lastUpdateTime: Int
            get() = SecurePreferences.getInt(WATCH_VIDEOAD_LAST_UPDATE_TIME, 0)
            set(lastUpdateTime) = SecurePreferences.putInt(
                WATCH_VIDEOAD_LAST_UPDATE_TIME,
                lastUpdateTime
            )

        var nextRewardCount: Int
            get() = SecurePreferences.getInt(WATCH_VIDEOAD_NEXT_REWARD_COUNT, 388)
            set(nextRewardCount) = SecurePreferences.putInt(
                WATCH_VIDEOAD_NEXT_REWARD_COUNT,
                nextRewardCount
            )


        // 单例实现
        @Volatile
        private var instance: WatchVideoAdTaskManager? = null
        /**
         * Every call first makes sure SecurePreferences is initialized. Only the context passed on
         * the first call is kept. Later callers get that same instance.
         */
        fun getInstance(context: Context): WatchVideoAdTaskManager {
            val appContext = context.applicationContext
            if (!SecurePreferences.isInited()) {
                SecurePreferences.init(appContext)
            }

            // The second null check inside the lock keeps two threads that both saw null from
            // creating two managers.
            return instance ?: synchronized(this) {
                instance ?: WatchVideoAdTaskManager(appContext).also { instance = it }
            }
        }
    }

    /**********************************************************************************************
     * 普通对象
     *********************************************************************************************/
    // Json解析器
    private val gson = Gson()
    private val appContext: Context = context

    /**
     * Stays null until getTaskStatus loads it from storage or updateTaskStatus stores a report.
     */
    private var taskStatus: TaskInfo? = null

    // 该任务的节点配置, 默认1-10
    private var taskNodeConfig = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)

    // 阶段奖励领取的状态Map(节点是key)
    private var seriesTaskItemMap: Map<String, SeriesTaskItem>? = null


    /**
     * 检查指定的索引(在taskNodeConfig中的索引)节点奖励是否领取过
     */
    fun isClaimedByIndex(index: Int): Boolean {
        // An index outside the node list returns false instead of throwing.
        if (index < 0 || index >= taskNodeConfig.size) {
            return false
        }

        // The index is turned into a node number, and the map is keyed by that number as a string.
        // With the default list, index 2 gives node 3 and key "3".
        val nodeNum = taskNodeConfig[index]
        // 判断是否在map中,并且rewarded是否为1
        return seriesTaskItemMap?.get(nodeNum.toString())?.rewarded == 1
    }

    /**
     * 检查指定进度节点的奖励是否已领取过
     */
    fun isClaimedByProgress(progress: Int): Boolean {
        // getTaskStatus returns the cached status when there is one, so the map is refreshed from
        // memory rather than re-read from storage.
        taskStatus = getTaskStatus()
        seriesTaskItemMap = taskStatus?.seriesAllStatus
        // 判断是否在map中,并且rewarded是否为1
        return seriesTaskItemMap?.get(progress.toString())?.rewarded == 1
    }

    // 获取节点数量
    private fun getMaxNodeNum(): Int {
        return taskNodeConfig.size
    }

    // 将任务状态保存到SecurePreferences, string: JSON
    private fun saveTaskStatus(taskStatus: TaskInfo) {
        // Nothing is written before SecurePreferences is initialized. A failing write is only
        // logged.
        if (SecurePreferences.isInited()) {
            try {
                SecurePreferences.putString(WATCH_VIDEOAD_TASK_STATUS, taskStatus.toJson())
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
    }

    // 用上报的任务状态更新本地内存和配置文件
    fun updateTaskStatus(status: TaskInfo): String? {
        // 不是同一个任务, 直接返回
        if (status.scriptName != "watch_videoad") {
            return null
        }

        // 不是同一个用户,退出
        var elretoUserInfo: ElretoUserInfo? = DiscuzAPI.getElretoUserInfo()
        // A report with uid 0 skips the user check, and so does a missing local user.
        if (elretoUserInfo != null && status.uid != 0 && status.uid != elretoUserInfo.uid) {
            return null
        }

        // 本地状态比上报的状态新时不更新
        if (getTaskStatus() != null) {
            // Skip the report when local state is newer. That means the local action time is later
            // than the reported one, or the local update time is later than both the reported
            // update time and the reported action time. In either case the local update time must
            // also be later than elretoDateline. This check only runs once a status has been
            // stored.
            if ((lastActionTime > status.seriesLastActionTime || (lastUpdateTime > status.lastUpdate && lastUpdateTime > status.seriesLastActionTime))
                && lastUpdateTime > status.elretoDateline
            ) return null
        }

        try {
            // The status is rebuilt from its JSON form, so the cache holds what TaskInfo.fromJson
            // produces rather than the caller's object.
            taskStatus = TaskInfo.fromJson(status.toJson())
            val task = taskStatus
            if (task != null) {
                // The node list is refreshed before the scalars, so later updateTaskProgress calls
                // measure against the reported nodes.
                applySeriesStatus(task)

                currProgressNode = task.currProgressNode
                currProgress = task.seriesProgress
                nextProgressNode = task.nextProgressNode
                lastActionTime = task.seriesLastActionTime
                lastUpdateTime = task.lastUpdate
                // 下一阶段奖励的金币数
                nextRewardCount =
                    if (task.nextPhaseReward != null) (task.nextPhaseReward.bonus) else (task.bonus)
                saveTaskStatus(task)
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }

        // Every path returns null, whether the report was applied, rejected or failed.
        return null
    }

    private fun applySeriesStatus(task: TaskInfo) {
        val seriesAllStatus = task.seriesAllStatus
        seriesTaskItemMap = seriesAllStatus
        // 刷新节点配置
        if (seriesAllStatus != null) {
            // Keys that are not integers are dropped, and the rest are sorted ascending. For
            // example, keys "5", "1", "x", "10" give [1, 5, 10]. updateTaskProgress relies on this
            // order for taskNodeConfig[0], and getMaxProgressNode relies on it for last(). A null
            // map leaves the old list unchanged.
            taskNodeConfig = seriesAllStatus.keys
                .toList()
                .mapNotNull { it.toIntOrNull() }
                .sortedWith(compareBy { it })
        }
    }

    fun getTaskStatus(): TaskInfo? {
        // 计算天数差(结果未使用)
        TaskUtil.calculateDaysDifference(
            lastActionTime.toLong() * 1000, Calendar.getInstance().timeInMillis
        )
        // Storage is read only while nothing is cached. If parsing fails, the cache stays null and
        // the next call tries again.
        if (taskStatus == null && SecurePreferences.isInited()) {
            try {
                val json = SecurePreferences.getString(WATCH_VIDEOAD_TASK_STATUS, null)
                if (json != null) {
                    taskStatus = TaskInfo.fromJson(json)
                    taskStatus?.let { applySeriesStatus(it) }
                }
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }

        return taskStatus
    }

    // 累计上报的进度(每次只接受1)
    // 返回值: 本次是否达到了新的进度节点, 达到时返回该节点, 否则返回null
    fun updateTaskProgress(newDuration: Int): Int? {
        // Each accepted report counts exactly one unit of progress.
        if (newDuration != 1) {
            return null
        }

        // Time is kept as epoch seconds, the same unit as the stored timestamps. A report less
        // than 30 seconds after the last accepted update is rejected.
        val newActionTime = (System.currentTimeMillis() / 1000).toInt()
        // 最短间隔
        if ((newActionTime - lastUpdateTime) < 30) {
            ElretoLog.d(
                TAG,
                "任务进度的时间间隔非法: newDuration = $newDuration" + ",newActionTime = $newActionTime, lastUpdateTime = $lastUpdateTime"
            )
            // 上报的间隔太小，直接退出
            return null
        }

        // 本次上报的
        currProgress += newDuration

        // Becomes true only when the highest node at or below the new progress is above the stored
        // node.
        var mayBeNodeFinished: Boolean = false // 可能完成了节点
        // 找到当前进度在节点表(taskNodeConfig)中到达的最大节点,大于当前节点就是完成了新节点
        var currProgressNodeTmp: Int? = taskNodeConfig
            .filter { it <= currProgress }
            .maxOrNull()

        // The 30-second window counts from this accepted report, whether or not a node was
        // reached.
        lastUpdateTime = newActionTime
        // 如果找到了节点，判断是否是新的节点
        if (currProgressNodeTmp != null) {
            mayBeNodeFinished = currProgressNodeTmp > currProgressNode
            // Example with nodes 1 to 10: stored node 2, progress rises from 2 to 3, so the
            // candidate node is 3. The node is new, so the stored node becomes 3. While
            // lastActionTime is still 0, the first entry of the list is stored instead. With nodes
            // [1, 5, 10], reaching 5 for the first time stores 1, then lastActionTime is set.
            currProgressNode =
                if (lastActionTime == 0) taskNodeConfig[0] else currProgressNodeTmp
            // 达到新节点时记录行为时间
            if (mayBeNodeFinished)
                // Only a newly reached node moves lastActionTime. Plain progress changes only
                // lastUpdateTime.
                lastActionTime = lastUpdateTime
        }

        // 更新下一个阈值
        val nextNode = taskNodeConfig
            .filter { it > currProgressNode }
            .minOrNull()
        // Once past the largest node there is no higher one, so nextProgressNode keeps its
        // previous value.
        if (nextNode != null) {
            nextProgressNode = nextNode
        }

        // 更新内存和配置文件中的状态
        taskStatus = getTaskStatus()
        // The stored scalars above are already updated. Without a cached status, only the JSON
        // copy and the notification are skipped.
        if (taskStatus != null) {
            taskStatus?.currProgressNode = currProgressNode
            taskStatus?.seriesProgress = currProgress
            taskStatus?.nextProgressNode = nextProgressNode
            taskStatus?.seriesLastActionTime = lastActionTime
            taskStatus?.lastUpdate = lastUpdateTime
            seriesTaskItemMap = taskStatus?.seriesAllStatus
            // The stored reward is taken from the next node's entry. It is left unchanged when
            // that node has no entry.
            val task = seriesTaskItemMap?.get(nextProgressNode.toString())
            if (task != null)
                nextRewardCount = task.bonus // 阶段奖励

            if (mayBeNodeFinished) { // 走到目标节点了,发送领取提醒
                // 阶段奖励
                val map = seriesTaskItemMap?.get(currProgressNode.toString())
                // A notification is sent only on Android 8.0 (API 26) or later, and only when the
                // reached node has a reward entry.
                if (map != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sendClaimNotification(appContext, map.bonus)
                }
            }

            // 持久化状态到配置文件
            saveTaskStatus(taskStatus!!)
        }

        // The caller gets a node number only on the report that first reached it. Every other path
        // returns null.
        return if (mayBeNodeFinished) currProgressNode else null
    }

    // 发送领取提醒通知
    fun sendClaimNotification(context: Context, rewardCount: Int) {
        // A reward of zero or less falls back to the stored next reward count.
        val rewardCountInt = if (rewardCount <= 0) nextRewardCount else rewardCount
        TaskUtil.sendRewardNotification(
            context,
            2400,
            700,
            "领取看广告视频奖励",
            "点击领取看广告视频奖励${rewardCountInt}金币",
            TaskCenterActivity::class.java
        )
    }

    // 保存奖励金币数
    fun saveNextRewardCount(rewardCount: Int) {
        nextRewardCount = rewardCount
    }

    // 获取下一个领取阈值奖励金币数量
    fun getNextRewardCount(): Int {
        return nextRewardCount
    }

    // 获取上次完成的任务节点
    fun getCurrProgressNode(): Int {
        return currProgressNode
    }

    // 获取下一个进度节点
    fun getNextProgressNode(): Int {
        return nextProgressNode
    }

    fun getCurrProgress(): Int {
        return currProgress
    }

    fun getMaxProgressNode(): Int {
        // The list is sorted, so this is the largest node (10 with the default list).
        return taskNodeConfig.last()
    }

    // 获取任务的id, 没有任务状态时为25
    fun getTaskId(): Int {
        taskStatus = getTaskStatus()
        // A cached status supplies the id. Without one, 25 is returned.
        if (taskStatus != null) return taskStatus?.taskId ?: 25
        return 25
    }

    // 检查进度是否是需要领取的进度节点
    fun isProgressNode(progress: Int): Boolean {
        // Only exact node values count. With nodes [1, 5, 10], progress 4 gives false.
        return taskNodeConfig.indexOf(progress) >= 0
    }

    // 创建claim类型的TaskEvent
    fun createClaimTaskEvent(progress: Int, eventType: String = "app_draw"): TaskEvent {
        val event = TaskEvent()
        // The code stays 0 when no status exists, and the event's other fields are then left at
        // their defaults. It becomes 1 only for a status with a positive uid.
        event.code = 0
        val task = getTaskStatus()
        if (task != null) {
            if (task.uid > 0) {
                event.code = 1
            }
            event.uid = task.uid
            event.taskId = task.taskId
            event.taskType = task.scriptName
            event.eventType = eventType
            event.isSeries = task.isSeries
            event.progress = progress
            event.lastUpdateTime = lastUpdateTime
            event.currProgressNode = currProgressNode
            event.lastActionTime = lastActionTime

            // Uses the same exact-membership test as isProgressNode, stored as 1 or 0.
            event.isProgressNode = if (taskNodeConfig.indexOf(progress) >= 0) {
                1
            } else {
                0
            }
        }

        return event
    }
}
