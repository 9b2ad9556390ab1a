/*
 * Keeps four daily meal-time reward slots, records which ones were claimed today, and stores the
 * server task record for them in SecurePreferences. When the object is built, the slot list comes
 * from saved JSON if the last claim was on the same day, as TaskUtil.calculateDaysDifference
 * judges it; otherwise it comes from the built-in defaults. The claim methods mark a slot, stamp
 * the claim time and save the list. updateTaskStatus replaces the list with server data unless the
 * local claim is newer. The time helpers compare the clock's hour and minute with each slot's
 * start and end hours to find the active, missed or next slot.
 */
package com.elreto.klduanju.task

import android.content.Context
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.model.SeriesTaskItem
import com.elreto.klduanju.task.model.TaskEvent
import com.elreto.klduanju.task.model.TaskInfo
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.SecurePreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar

/**
 * The constructor is private, so instances come only from getInstance.
 */
class MealClaimManager private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "MealClaimManager"
        const val MEALTIME_TASK_STATUS: String = "mealtime_task_status"
        const val CURR_MEAL_TIME_CLAIM_STATUS: String = "curr_meal_time_claim_status"
        const val LAST_MEAL_TIME_CLAIMED_TIMESTAMP: String =
            "last_meal_time_claimed_timestamp"
        const val MEAL_TIME_CURR_COUNTDOWN_REWARD_COUNT: String =
            "meal_time_curr_countdown_reward_count"
        const val MEAL_TIME_SYS_REMINDER_STATUS: String = "meal_time_sys_reminder_status"

        @Volatile
        private var instance: MealClaimManager? = null

        fun getInstance(context: Context): MealClaimManager {
            val appContext = context.applicationContext
            if (!SecurePreferences.isInited()) {
                SecurePreferences.init(appContext)
            }
            return instance ?: synchronized(this) {
                instance ?: MealClaimManager(appContext).also { instance = it }
            }
        }
        /**
         * Stored in milliseconds and read from preferences on every access, so it is never cached;
         * the value is 0 when no claim has been recorded.
         */
        var lastClaimedTimestamp: Long
            get() = SecurePreferences.getLong(LAST_MEAL_TIME_CLAIMED_TIMESTAMP, 0L)
            set(value) {
                SecurePreferences.putLong(LAST_MEAL_TIME_CLAIMED_TIMESTAMP, value)
            }

        /**
         * Falls back to 88 when nothing has been stored.
         */
        var countdownRewardCount: Int
            get() = SecurePreferences.getInt(MEAL_TIME_CURR_COUNTDOWN_REWARD_COUNT, 88)
            set(value) {
                SecurePreferences.putInt(MEAL_TIME_CURR_COUNTDOWN_REWARD_COUNT, value)
            }

        var sysReminderStatus: Boolean
            get() = SecurePreferences.getBoolean(MEAL_TIME_SYS_REMINDER_STATUS, false)
            set(value) {
                SecurePreferences.putBoolean(MEAL_TIME_SYS_REMINDER_STATUS, value)
            }

    }

    private val gson = Gson()

    /**
     * startTime and endTime are hours of the day, compared against Calendar.HOUR_OF_DAY. isClaimed
     * is mutable, so a claim updates entries of the live list in place, and Gson serialises the
     * flag with the rest.
     */
    data class MealTime(
        val name: String,
        val startTime: Int,
        val endTime: Int,
        val reward: Int,
        val watchAds: Int,
        var isClaimed: Boolean = false
    )

    /**
     * initMealTimeStatus returns this same list, not a copy, so claims made while the defaults are
     * in use change these entries.
     */
    private val defaultMealTimesConfig = listOf(
        MealTime("早饭", 7, 9, 88, 0, false),
        MealTime("午饭", 12, 14, 188, 0, false),
        MealTime("晚饭", 17, 20, 188, 0, false),
        MealTime("夜宵", 21, 23, 288, 0, false),
    )

    /**
     * Property initialisers run in declaration order, so gson and defaultMealTimesConfig must stay
     * above this line; initMealTimeStatus uses both.
     */
    private var mealTimesConfig = initMealTimeStatus()

    private var taskStatus: TaskInfo? = null

    /**
     * The stored JSON is parsed only while the cache is null. If nothing is stored or parsing
     * fails, the cache stays null and the next call tries again.
     */
    fun getTaskStatus(): TaskInfo? {
        TaskUtil.calculateDaysDifference(
            lastClaimedTimestamp,
            Calendar.getInstance().timeInMillis
        )
        if (taskStatus == null) {
            if (SecurePreferences.isInited()) {
                try {
                    val taskStatusJson =
                        SecurePreferences.getString(MEALTIME_TASK_STATUS, null)
                    if (taskStatusJson != null) {
                        taskStatus = TaskInfo.fromJson(taskStatusJson)
                    }
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
            }
        }
        return taskStatus
    }

    /**
     * Returns the live list, so changes made through it affect every later lookup and save.
     */
    fun getMealTimeConfig(): List<MealTime> {
        return mealTimesConfig
    }

    fun getMealTimeStatus(): List<MealTime> {
        return mealTimesConfig
    }

    fun getMaxMealTimeNum(): Int {
        return mealTimesConfig.size
    }

    fun getCountdownRewardCount(): Int {
        return countdownRewardCount.toInt()
    }

    fun getReminderStatus(): Boolean {
        return sysReminderStatus
    }

    /**
     * The slot comes from the clock, not the caller. At 12:30 the index is 1 and 188 is returned
     * with the default slots; outside every window the result is -1 and nothing changes. The
     * slot's earlier isClaimed value is not consulted.
     */
    fun claimCurrMealTimeReward(): Int {
        val currIndex = getCurrMealTimeIndex()
        if (currIndex > -1 && currIndex < mealTimesConfig.size) {
            val reward = mealTimesConfig[currIndex].reward
            mealTimesConfig[currIndex].isClaimed = true
            lastClaimedTimestamp = Calendar.getInstance().timeInMillis
            saveMealTimeStatus(mealTimesConfig)
            return reward
        }
        return -1
    }

    /**
     * Same as claimMealTimeReward: a valid index marks the slot, stamps the time, saves, and
     * returns its reward; any other index returns -1.
     */
    fun claimMissedMealTimeReward(claimMealTime: Int): Int {
        if (claimMealTime >= 0 && claimMealTime < mealTimesConfig.size) {
            val reward = mealTimesConfig[claimMealTime].reward
            mealTimesConfig[claimMealTime].isClaimed = true
            lastClaimedTimestamp = Calendar.getInstance().timeInMillis
            saveMealTimeStatus(mealTimesConfig)
            return reward
        }
        return -1
    }

    fun claimMealTimeReward(claimMealTime: Int): Int {
        if (claimMealTime >= 0 && claimMealTime < mealTimesConfig.size) {
            val reward = mealTimesConfig[claimMealTime].reward
            mealTimesConfig[claimMealTime].isClaimed = true
            lastClaimedTimestamp = Calendar.getInstance().timeInMillis
            saveMealTimeStatus(mealTimesConfig)
            return reward
        }
        return -1
    }

    /**
     * 获取当前时间段
     */
    fun getCurrMealTimeIndex(): Int {
        // Each window covers hours from startTime up to but not including endTime, plus the single
        // minute at endTime:00. With the defaults, 9:00 still gives breakfast (index 0), but 9:01
        // gives -1. The first matching slot wins.
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val currentMinute = Calendar.getInstance().get(Calendar.MINUTE)
        var i = 0
        for (mealTime in mealTimesConfig) {
            if ((currentHour >= mealTime.startTime && currentHour < mealTime.endTime)) {
                return i
            }
            if (currentHour == mealTime.endTime && currentMinute == 0) { //刚好结束了
                return i
            }
            i++
        }
        return -1
    }

    /**
     * 是否在饭点时间段
     */
    fun isInMealTime(): Boolean {
        // Uses the same window rule as getCurrMealTimeIndex, returning only whether any slot
        // matches.
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val currentMinute = Calendar.getInstance().get(Calendar.MINUTE)
        for (mealTime in mealTimesConfig) {
            if ((currentHour >= mealTime.startTime && currentHour < mealTime.endTime)) {
                return true
            }
            if (currentHour == mealTime.endTime && currentMinute == 0) { //刚好结束了
                return true
            }
        }
        return false
    }

    /**
     * A slot counts as missed once the time is past endTime:00, whatever its isClaimed flag. For
     * dinner (endTime 20), 20:00 gives false and 20:01 gives true.
     */
    fun isMissedMealTime(mealTime: MealTime): Boolean {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val currentMinute = Calendar.getInstance().get(Calendar.MINUTE)
        if (currentHour > mealTime.endTime) {
            return true
        }
        if (currentHour == mealTime.endTime && currentMinute > 0) {
            return true
        }
        return false
    }

    /**
     * Changes the flags in memory only. The list is not saved, and lastClaimedTimestamp is left as
     * it is.
     */
    fun resetTask(status: Boolean) {
        mealTimesConfig.forEach { it.isClaimed = status }
    }

    fun isClaimed(index: Int): Boolean {
        // An out-of-range index is reported as claimed, so callers will not try to claim it.
        if (index < 0 || index >= getMaxMealTimeNum()) return true
        return mealTimesConfig[index]?.isClaimed == true
    }


    /**
     * Ignores the clock and returns the first unclaimed slot, or -1 when all are claimed.
     */
    fun hasMissedMealTime(): Int {
        var i = 0
        for (mealTime in mealTimesConfig) {
            if (!mealTime.isClaimed) {
                return i
            }
            i++
        }
        return -1
    }

    fun hasMissedMealTime(currIndex: Int): Int {
        // Only slots at or before currIndex count. For example, with currIndex 1, slot 0 claimed
        // and slot 1 not, the result is 1. A negative currIndex means no active slot, and gives
        // -1.
        if (currIndex < 0) return -1
        var i = 0
        for (mealTime in mealTimesConfig) {
            if (i <= currIndex && !mealTime.isClaimed) {
                return i
            }
            i++
        }
        return -1
    }

    fun findUnclaimedMealTimeIndexBeforeCurrentTime(): Int {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val currentMinute = Calendar.getInstance().get(Calendar.MINUTE)
        var i = 0
        for (mealTime in mealTimesConfig) {

            // Uses the same end boundary as isMissedMealTime. At 14:00 lunch (endTime 14) is not
            // returned yet; at 14:01 it is, if it is unclaimed.
            if ((mealTime.endTime < currentHour || (mealTime.endTime == currentHour && currentMinute > 0)) && !mealTime.isClaimed) {
                return i
            }
            i++
        }
        return -1
    }

    //保存饭点领取状态
    fun saveMealTimeStatus(mealTimeStatus: List<MealTime>) {
        // When preferences are not initialised, the save is skipped without notice. The saved list
        // is restored by initMealTimeStatus only on the same day as lastClaimedTimestamp.
        if (SecurePreferences.isInited()) {
            try {
                SecurePreferences.putString(
                    CURR_MEAL_TIME_CLAIM_STATUS, gson.toJson(mealTimeStatus).toString()
                )
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
    }

    // 更新饭点任务状态到本地
    fun updateTaskStatus(status: TaskInfo) {
        // Only updates for the "mealtime" script with a positive uid are accepted; anything else
        // is ignored.
        if ("mealtime" == status.getScriptName() && status.getUid() > 0) {
            if (getTaskStatus() != null) {
                //本地领取时间晚于服务器的各时间，且csc不以"0"开头时，不更新
                if ((lastClaimedTimestamp.div(1000) > status.getSeriesLastActionTime().toLong()
                            && lastClaimedTimestamp.div(1000) > status.getLastUpdate().toLong()
                            && lastClaimedTimestamp.div(1000) > status.getElretoDateline().toLong())
                    && status.getCsc() != null && !status.getCsc().startsWith("0")
                ) {
                    return
                }
            }
            try {
                // Series keys "1" to "4" must all be present. A missing one makes !! throw before
                // the assignment, so the exception is caught and the old list, reward count and
                // timestamp all stay unchanged.
                mealTimesConfig = listOf(
                    convertToMealTime((status.getSeriesAllStatus().get("1") as SeriesTaskItem?)!!),
                    convertToMealTime((status.getSeriesAllStatus().get("2") as SeriesTaskItem?)!!),
                    convertToMealTime((status.getSeriesAllStatus().get("3") as SeriesTaskItem?)!!),
                    convertToMealTime((status.getSeriesAllStatus().get("4") as SeriesTaskItem?)!!)
                )

                // The countdown reward is updated only when the server sends a next phase reward.
                if (status.nextPhaseReward != null) {
                    countdownRewardCount = status.nextPhaseReward!!.bonus
                }
                // Server seconds are turned into milliseconds, so the same-day check in
                // initMealTimeStatus then follows the server's last action time.
                lastClaimedTimestamp = status.seriesLastActionTime * 1000L
                // A JSON round trip caches a separate object, so later changes to the argument do
                // not reach the cache.
                taskStatus = TaskInfo.fromJson(status.toJson())
                saveTaskStatus(status)
                saveMealTimeStatus(mealTimesConfig)
            } catch (e: Exception) {
                ElretoLog.d(TAG, e.message)
            }
        }
    }

    private fun saveTaskStatus(taskStatus: TaskInfo) {
        if (SecurePreferences.isInited()) {
            try {
                SecurePreferences.putString(
                    MEALTIME_TASK_STATUS, taskStatus.toJson()
                )
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
    }

    /**
     * Only the first element of each parseTime pair is kept as the slot's hour, so any minutes are
     * dropped. rewarded == 1 is the only value treated as claimed.
     */
    fun convertToMealTime(taskItem: SeriesTaskItem): MealTime {
        val startTime: Int = TaskUtil.parseTime(taskItem.startTime).first
        val endTime: Int = TaskUtil.parseTime(taskItem.endTime).first
        return MealTime(
            taskItem.name,
            startTime,
            endTime,
            taskItem.bonus,
            taskItem.watchAds,
            taskItem.rewarded == 1
        )
    }

    /**
     * Saved flags are used only when the last claim falls on today (difference 0). Otherwise, for
     * example when the last claim was yesterday, the defaults are returned. toList copies the
     * parsed list.
     */
    fun initMealTimeStatus(): List<MealTime> {
        if (TaskUtil.calculateDaysDifference(
                lastClaimedTimestamp,
                Calendar.getInstance().timeInMillis
            ) == 0 && SecurePreferences.isInited()
        ) {
            try {
                val statusJson = SecurePreferences.getString(CURR_MEAL_TIME_CLAIM_STATUS, null)
                if (statusJson != null) {
                    val type = object : TypeToken<List<MealTime>>() {
                    }.type
                    return gson.fromJson<List<MealTime>>(statusJson, type).toList()
                }
            } catch (e: Exception) {
                ElretoLog.e(TAG, e.message)
            }
        }
        return defaultMealTimesConfig
    }

    /**
     * 设置饭点提醒
     */
    fun setMealClaimReminder(context: Context, hour: Int, minute: Int) {
        // 2100 is the same value that cancelMealClaimReminder passes to cancelNextReminder and
        // that sendClaimNotification uses.
        TaskUtil.setNextReminder(
            context,
            2100,
            120,
            hour,
            minute
        )
    }

    /**
     * 取消饭点提醒
     */
    fun cancelMealClaimReminder(context: Context) {
        // 400 matches the value that sendClaimNotification passes when posting the notification.
        TaskUtil.cancelSysNotification(context, 400)
        TaskUtil.cancelNextReminder(context, 2100)
    }

    fun sendClaimNotification(context: Context, mealTimeReward: Int) {
        var mealTimeReward = mealTimeReward
        // A reward of zero or less is replaced by the stored countdown count, so 0 shows 88 when
        // nothing has been saved.
        if (mealTimeReward <= 0) {
            mealTimeReward = getCountdownRewardCount()
        }
        TaskUtil.sendRewardNotification(
            context,
            2100,
            400,
            "领取饭点补贴",
            "点击领取饭点补贴" + mealTimeReward + "金币",
            TaskCenterActivity::class.java
        )
    }

    fun saveCountdownRewardCount(rewardCount: Int) {
        countdownRewardCount = rewardCount
    }

    /**
     * 更新提醒状态
     */
    fun saveReminderStatus(status: Boolean) {
        sysReminderStatus = status
    }

    /**
     * 查询最近的未来饭点时间
     *
     * @param currentHour   当前小时
     * @param currentMinute 当前分钟
     * @param mealTimes     饭点列表
     * @return 最近的未来饭点时间，如果没有则返回null
     */
    fun findNearestFutureMealTime(
        currentHour: Int, currentMinute: Int, mealTimes: List<MealTime>
    ): MealTime? {
        val currentTime = Calendar.getInstance()
        val currentDay = currentTime.get(Calendar.DAY_OF_MONTH)

        var nearestMealTime: MealTime? = null

        var closestTimeDifference = Int.MAX_VALUE

        for (mealTime in mealTimes) {
            // 比较开始时间和当前时间
            val mealTimeCalendar = Calendar.getInstance()
            mealTimeCalendar[Calendar.HOUR_OF_DAY] = mealTime.startTime
            mealTimeCalendar[Calendar.MINUTE] = 0
            mealTimeCalendar[Calendar.SECOND] = 0
            mealTimeCalendar[Calendar.MILLISECOND] = 0

            // 如果开始时间早于当前时间，表示是第二天的开始时间
            if (mealTimeCalendar.before(currentTime)) {
                mealTimeCalendar.add(Calendar.DAY_OF_MONTH, 1) // 调整为第二天
            }

            val timeDifference = (mealTimeCalendar.timeInMillis - currentTime.timeInMillis)

            if (timeDifference >= 1 && timeDifference < closestTimeDifference) {
                closestTimeDifference = timeDifference.toInt()
                nearestMealTime = mealTime
            }
        }

        return nearestMealTime
    }

    /**
     * 查询最近的未来饭点时间
     *
     * @return 最近的未来饭点时间，如果没有则返回null
     */
    fun findNearestFutureMealTime(): MealTime? {
        return findNearestFutureMealTime(
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            Calendar.getInstance().get(Calendar.MINUTE),
            mealTimesConfig
        )
    }

    fun findNearestFutureMealTimeIndex(): Int {
        return findNearestFutureMealTimeIndex(
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            Calendar.getInstance().get(Calendar.MINUTE),
            mealTimesConfig
        )
    }


    /**
     * The given hour and minute replace today's clock time, with seconds set to zero. At 12:00
     * lunch has a gap of 0 and is skipped, so dinner (index 2) is returned. An empty list gives
     * -1.
     */
    fun findNearestFutureMealTimeIndex(
        currentHour: Int, currentMinute: Int, mealTimes: List<MealTime>
    ): Int {
        val currentTime = Calendar.getInstance()
        currentTime[Calendar.HOUR_OF_DAY] = currentHour
        currentTime[Calendar.MINUTE] = currentMinute
        currentTime[Calendar.SECOND] = 0
        currentTime[Calendar.MILLISECOND] = 0

        var nearestMealTimeIndex = -1
        var closestTimeDifference = Long.MAX_VALUE

        var i = 0
        for (mealTime in mealTimes) {
            // 比较开始时间和当前时间
            val mealTimeCalendar = Calendar.getInstance()
            mealTimeCalendar[Calendar.HOUR_OF_DAY] = mealTime.startTime
            mealTimeCalendar[Calendar.MINUTE] = 0
            mealTimeCalendar[Calendar.SECOND] = 0
            mealTimeCalendar[Calendar.MILLISECOND] = 0

            // 如果开始时间早于当前时间，表示是第二天的开始时间
            if (mealTimeCalendar.before(currentTime)) {
                mealTimeCalendar.add(Calendar.DAY_OF_MONTH, 1) // 调整为第二天
            }

            val timeDifference = mealTimeCalendar.timeInMillis - currentTime.timeInMillis

            if (timeDifference >= 1 && timeDifference < closestTimeDifference) {
                closestTimeDifference = timeDifference
                nearestMealTimeIndex = i
            }
            i++
        }
        return nearestMealTimeIndex
    }

    /**
     * 查询最近的未来饭点时间
     *
     * @return 最近的未来饭点距离当前系统时间的毫秒数，如果没有则返回null
     */
    fun findTimeUntilNearestFutureMealTime(): Long? {
        return findTimeUntilNearestFutureMealTime(
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
            Calendar.getInstance().get(Calendar.MINUTE),
            mealTimesConfig
        )
    }

    /**
     * 查询最近的未来饭点时间与当前系统时间的间隔
     *
     * @param currentHour   当前小时
     * @param currentMinute 当前分钟
     * @param mealTimes     饭点列表
     * @return 最近的未来饭点距离当前系统时间的毫秒数，如果没有则返回null
     */
    fun findTimeUntilNearestFutureMealTime(
        currentHour: Int, currentMinute: Int, mealTimes: List<MealTime>
    ): Long? {
        val currentTime = Calendar.getInstance()
        currentTime[Calendar.HOUR_OF_DAY] = currentHour
        currentTime[Calendar.MINUTE] = currentMinute
        currentTime[Calendar.SECOND] = 0
        currentTime[Calendar.MILLISECOND] = 0

        var closestTimeDifference = Long.MAX_VALUE

        for (mealTime in mealTimes) {
            // 比较开始时间和当前时间
            val mealTimeCalendar = Calendar.getInstance()
            mealTimeCalendar[Calendar.HOUR_OF_DAY] = mealTime.startTime
            mealTimeCalendar[Calendar.MINUTE] = 0
            mealTimeCalendar[Calendar.SECOND] = 0
            mealTimeCalendar[Calendar.MILLISECOND] = 0

            // 如果开始时间早于当前时间，表示是第二天的开始时间
            if (mealTimeCalendar.before(currentTime)) {
                mealTimeCalendar.add(Calendar.DAY_OF_MONTH, 1) // 调整为第二天
            }

            val timeDifference = mealTimeCalendar.timeInMillis - currentTime.timeInMillis

            if (timeDifference > 0 && timeDifference < closestTimeDifference) {
                closestTimeDifference = timeDifference
            }
        }

        return if (closestTimeDifference != Long.MAX_VALUE) closestTimeDifference else null
    }

    /**
     * The code stays 0 unless the cached task has a positive uid. uid and taskId are copied
     * whenever any task status is cached, and the series flags and type strings are always set.
     */
    fun createClaimTaskEvent(progress: Int): TaskEvent {
        val taskEvent = TaskEvent()
        taskEvent.setCode(0)
        val taskInfo = getTaskStatus()
        if (taskInfo != null) {
            if (taskInfo.getUid() > 0) taskEvent.setCode(1)
            taskEvent.uid = taskInfo.uid
            taskEvent.taskId = taskInfo.taskId
        }
        taskEvent.setTaskType("mealtime")
        taskEvent.setEventType("app_draw")
        taskEvent.setIsSeries(1)
        taskEvent.setIsProgressNode(1)
        taskEvent.setProgress(progress)
        return taskEvent
    }

}
