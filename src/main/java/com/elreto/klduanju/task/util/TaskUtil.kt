/*
 * Groups stateless helpers for a task and reward feature: counting calendar days, posting
 * notifications, scheduling and cancelling daily reminder alarms, switching an activity's
 * full-screen look, and parsing or formatting clock times. Each notification method looks up its
 * channel and creates it on first use, so callers never register a channel beforehand. Reminders
 * are one-shot exact alarms whose broadcast intent carries the hour, minute, repeat flag and
 * request code, so whoever receives the broadcast has the schedule at hand. Fixed numbers link the
 * sign-in pieces: request code 2000 and notification id 203 are used when setting and also when
 * cancelling.
 */
package com.elreto.klduanju.task.util

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elreto.klduanju.R
import com.elreto.klduanju.task.NotificationReceiver
import com.elreto.klduanju.task.model.SeriesTaskItem
import com.elreto.klduanju.utils.ElretoLog
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

object TaskUtil {
    /**
     * Log tag passed to ElretoLog.e by the two catch blocks below.
     */
    private val TAG: String = "elreto.TaskUtil"

    fun calculateDaysDifference(firstTimeInMillis: Long, secondTimeInMillis: Long): Int {
        val calendar1 = Calendar.getInstance().apply { timeInMillis = firstTimeInMillis }
        val calendar2 = Calendar.getInstance().apply { timeInMillis = secondTimeInMillis }

        // Clearing the time of day leaves only the calendar date, so 23:00 on one day and 01:00
        // the next day count as 1 day apart, not 0.
        calendar1.set(Calendar.HOUR_OF_DAY, 0)
        calendar1.set(Calendar.MINUTE, 0)
        calendar1.set(Calendar.SECOND, 0)
        calendar1.set(Calendar.MILLISECOND, 0)

        calendar2.set(Calendar.HOUR_OF_DAY, 0)
        calendar2.set(Calendar.MINUTE, 0)
        calendar2.set(Calendar.SECOND, 0)
        calendar2.set(Calendar.MILLISECOND, 0)

        val diffInMillis = calendar2.timeInMillis - calendar1.timeInMillis
        // 86,400,000 fits in an Int, and diffInMillis is a Long, so the division below is done on
        // the full Long difference.
        val millisecondsInDay = 1000 * 60 * 60 * 24

        // Rounding to the nearest day absorbs a daylight-saving hour. If secondTimeInMillis is
        // earlier, the result is negative.
        return Math.round(diffInMillis.toDouble() / millisecondsInDay).toInt()
    }

    fun sendSignInNotification(context: Context, targetClass: Class<*>): Unit {
        val notificationChannelID = "sign_in_channel"
        val launchAppIntent = Intent(context, targetClass)
        // The msgtype extra lets the launched class tell that a sign-in reminder opened it.
        launchAppIntent.putExtra("msgtype", "signin_reminder_notification")
        // Request code 2000 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent
        // and refresh its extras. It is an activity PendingIntent, so it stays apart from the
        // broadcast with code 2000 in setSignInReminder.
        val launchAppPendingIntent =
            PendingIntent.getActivity(
                context,
                2000,
                launchAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val builder =
            NotificationCompat
                .Builder(context, notificationChannelID)
                .setSmallIcon(R.drawable.elreto_sys_notification)
                .setContentTitle("签到提醒")
                .setContentText("今天是签到的好日子，快来领取奖励吧！")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(launchAppPendingIntent)

        val notificationManager = NotificationManagerCompat.from(context)

        val notificationChannel = notificationManager.getNotificationChannel(notificationChannelID)

        // The channel is created only when it is missing. After the first call the existing
        // channel and its settings are reused.
        if (notificationChannel == null) {
            notificationManager.createNotificationChannel(
                createSysNotificationChannel("签到提醒", "每天的签到提醒通知", notificationChannelID),
            )
        }

        // Id 203 is fixed, so each call replaces the previous sign-in notification, and
        // cancelSignInReminder removes it by the same id.
        notificationManager.notify(203, builder.build())

        Toast.makeText(context, "TaskUtil.sendSignInNotification is called, end ", Toast.LENGTH_LONG).show()
    }

    fun sendRewardNotification(
        context: Context,
        requestCode: Int,
        notificationId: Int,
        contentTitle: String,
        contentDetail: String,
        targetClass: Class<*>,
    ): Unit {
        try {
            val notificationChannelID = "sys_task_reward_channel"
            val launchAppIntent = Intent(context, targetClass)
            launchAppIntent.putExtra("msgtype", "task_reward_notification")

            // These extras tell the opened activity which request code and notification id started
            // it, for example so that it can cancel that notification.
            launchAppIntent.putExtra("new_intent_request_code", requestCode)
            launchAppIntent.putExtra(
                "new_intent_notification_id",
                notificationId,
            )
            // Using requestCode as the PendingIntent request code keeps one PendingIntent per
            // code. Rewards posted with different codes therefore keep their own extras, while
            // reusing a code overwrites that code's extras.
            val launchAppPendingIntent =
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    launchAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                )

            // Auto-cancel removes the notification when it is tapped. A null sound together with
            // the silent channel keeps it quiet.
            val builder =
                NotificationCompat
                    .Builder(context, notificationChannelID)
                    .setSmallIcon(R.drawable.elreto_sys_notification)
                    .setContentTitle(contentTitle)
                    .setContentText(contentDetail)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(launchAppPendingIntent)
                    .setAutoCancel(true)
                    .setSound(null)

            val notificationManager = NotificationManagerCompat.from(context)

            val notificationChannel = notificationManager.getNotificationChannel(notificationChannelID)

            if (notificationChannel == null) {
                notificationManager.createNotificationChannel(
                    createSysNotificationChannel("奖励提醒", "金币奖励领取的提醒通知", notificationChannelID),
                )
            }

            // A later call with the same notificationId replaces this notification instead of
            // adding a second one.
            notificationManager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            // Any failure is logged and shown as a toast, and nothing is rethrown to the caller.
            ElretoLog.e(TAG, e.message)

            Toast.makeText(
                context,
                "elreto.TaskUtil sendRewardNotification with exception = " +
                    e.message,
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    fun createSysNotificationChannel(
        name: String,
        description: String,
        channelID: String,
    ): NotificationChannel {
        // 这里初始化一个NotificationChannel对象，通知的channelID必须与这个的channelID相同
        val channel =
            NotificationChannel(
                channelID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        channel.description = description
        // Passing null for both sound and attributes makes the channel silent. The system keeps a
        // channel's sound once the channel exists, so this only matters when the channel is first
        // created.
        channel.setSound(null, null)
        return channel
    }

    fun setNextReminder(
        context: Context,
        requestCode: Int,
        reminderType: Int,
        hour: Int = 19,
        minute: Int = 0,
        isRepeat: Boolean = true,
        targetClass: Class<*> = NotificationReceiver::class.java,
    ): Boolean {
        return try {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent =
                Intent(context, targetClass).apply {
                    putExtra(
                        "reminder_notification_type",
                        reminderType,
                    )
                    putExtra("reminder_notification_hour", hour)
                    putExtra("reminder_notification_minute", minute)
                    putExtra(
                        "reminder_notification_is_repeat",
                        isRepeat,
                    )
                    putExtra(
                        "reminder_notification_repeat_cycle",
                        "reminder_notification_repeat_by_day",
                    ) // 每天循环重复
                    putExtra(
                        "reminder_notification_request_code",
                        requestCode,
                    )
                }

            // AlarmManager replaces an alarm whose PendingIntent matches this one. Calling again
            // with the same requestCode and target class therefore moves the earlier reminder
            // instead of adding a second alarm.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                )

            // Starts from today's date with the given hour and minute and zero seconds. With hour
            // 19 and minute 0: at 18:00 the alarm fires today at 19:00, and at 20:15 it fires
            // tomorrow at 19:00.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // 如果时间已经过了，设置为明天的提醒时间
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                // The <= check also pushes a time of exactly now to tomorrow.
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            // 使用setExactAndAllowWhileIdle确保在低功耗模式下也能准时触发
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent,
            )

            // Returns true once the alarm is handed to AlarmManager. Any exception, such as a
            // SecurityException from an exact-alarm call, makes the method return false instead.
            true
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            false
        }
    }

    fun sendDrawTaskEvent() {
    }

    fun setSignInReminder(
        context: Context,
        hour: Int,
        minute: Int,
    ): Unit {
        Toast.makeText(context, "TaskUtil.setSignInReminder is called, start", Toast.LENGTH_LONG)
            .show()

        // This repeats setNextReminder with reminder type 100 and request code 2000. It has no
        // try/catch, so exceptions reach the caller.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent =
            Intent(context, NotificationReceiver::class.java).apply {
                putExtra("reminder_notification_type", 100)
                putExtra("reminder_notification_hour", hour)
                putExtra("reminder_notification_minute", minute)
                putExtra("reminder_notification_is_repeat", true)
                putExtra(
                    "reminder_notification_repeat_cycle",
                    "reminder_notification_repeat_by_day",
                ) // 每天循环重复
                putExtra("reminder_notification_request_code", 2000)
            }
        // This broadcast matches the one from setNextReminder(context, 2000, ...) with the default
        // target, so the two calls replace each other's alarm.
        val pendingIntent =
            PendingIntent.getBroadcast(context, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // 如果时间已经过了，设置为明天的提醒时间
        if (calendar.timeInMillis <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // 使用setExactAndAllowWhileIdle确保在低功耗模式下也能准时触发
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            pendingIntent,
        )

        Toast.makeText(context, "TaskUtil.setSignInReminder is called, end", Toast.LENGTH_LONG)
            .show()
    }

    fun cancelSignInReminder(context: Context): Unit {
        val notificationManager = NotificationManagerCompat.from(context)
        // Removes the posted sign-in notification (id 203) before the pending alarm is cancelled.
        notificationManager.cancel(203)
        cancelNextReminder(context, 2000)
    }

    // Cancels the alarm setNextReminder armed with this request code.
    fun cancelNextReminder(context: Context, requestCode: Int) {
        // PendingIntent matching ignores extras, so a bare intent to NotificationReceiver with the
        // same request code finds the armed one. FLAG_NO_CREATE returns null when no such
        // PendingIntent exists, and then nothing is cancelled.
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, Intent(context, NotificationReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent)
    }

    fun cancelSysNotification(
        context: Context,
        notificationId: Int,
    ): Unit {
        val notificationManager = NotificationManagerCompat.from(context)
        // Cancelling an id that is not showing has no effect.
        notificationManager.cancel(notificationId)
    }

    // 切换全屏/退出全屏方法
    fun toggleFullScreen(
        activity: Activity,
        fullScreen: Boolean,
    ) {
        if (fullScreen) {
            // ✅ 切换成全屏主题
            activity.setTheme(R.style.DramaCustomTheme)

            // ✅ 全局沉浸式
            activity.setImmersive(true)

            // ✅ 状态栏透明（全屏必须）
            activity.window.statusBarColor = Color.TRANSPARENT

            // ✅ 内容延伸到状态栏下
            activity.window.decorView.fitsSystemWindows = false
            // These flags lay the content out behind the status bar without hiding the bar. With
            // the transparent color set above, the content shows through the bar.
            activity.window.decorView.systemUiVisibility =
                (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        } else {
            // ✅ 退出时恢复为普通主题
            activity.setTheme(R.style.AppTheme)

            // ✅ 恢复普通状态栏
            activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimary)
            activity.setImmersive(false)

            // ✅ 恢复普通布局
            activity.window.decorView.fitsSystemWindows = true
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears the layout flags set when entering full
            // screen.
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * 时间格式化为 HH:mm:ss 格式
     * @param hours 小时
     * @param minutes 分钟
     * @param seconds 秒
     * @param locale 格式化使用的区域，默认为系统区域
     * @return 格式化后的时间字符串
     */
    fun formatTime(
        hours: Int,
        minutes: Int,
        seconds: Int,
        locale: Locale = Locale.getDefault(),
    ): String = String.format(locale, "%02d:%02d:%02d", hours, minutes, seconds)

    /**
     * 计算当前时间到今天的 hour、minute、second 时间点的毫秒间隔
     * @param hour 目标小时
     * @param minute 目标 分钟
     * @param second 目标 秒
     * @param isIncreaseDay 为 true 时，若当前时间已过目标时间，则目标时间改为第二天；
     * 为 false 时，若当前时间已过目标时间，结果为负值
     * @return Long 时间差（毫秒）
     */
    fun calculateMillisecondsDuration(
        hour: Int,
        minute: Int,
        second: Int,
        isIncreaseDay: Boolean = true,
    ): Long {
        // 获取当前时间
        val startTime = Calendar.getInstance()
        // 获取目标时间
        val endTime = startTime.clone() as Calendar
        // The clone keeps today's date and the current milliseconds. Only the hour, minute and
        // second are replaced.
        endTime[Calendar.HOUR_OF_DAY] = hour
        endTime[Calendar.MINUTE] = minute
        endTime[Calendar.SECOND] = second
        // 是否增加一天时间
        if (isIncreaseDay && startTime.after(endTime)) {
            // 目标时间是第二天
            endTime.add(Calendar.DAY_OF_MONTH, 1)
        }
        // 相差时间
        var milliseconds =
            endTime.timeInMillis - startTime.timeInMillis
        // 差值是否小于0
        if (milliseconds < 0 && isIncreaseDay) {
            // 加一天时间
            milliseconds += TimeUnit.DAYS.toMillis(1)
        }
        // Example: at 20:30 with a target of 19:00:00, isIncreaseDay true gives 22.5 hours (the
        // next day's 19:00), and false gives -1.5 hours in milliseconds.
        return milliseconds
    }

    /**
     * 解析时间，24小时制（HH:MM)
     * @return Pair<Int, Int> 小时，分钟
     */
    @Throws(IllegalArgumentException::class)
    fun parseTime(timeString: String): Pair<Int, Int> {
        // 检查：长度，格式是否合法。
        if (timeString.contains(":") && (timeString.length == 5 || timeString.length == 4)) {
            // Both "9:05" (length 4) and "09:05" (length 5) pass the check above and split into
            // hour and minute text, so either gives (9, 5).
            val timeParts = timeString.split(":")

            // 解析为数字
            val hour = timeParts[0].toIntOrNull() ?: throw IllegalArgumentException("Invalid hour value")
            // Text that is not a number, such as "ab" in "09:ab", fails toIntOrNull here and
            // throws.
            val minute = timeParts[1].toIntOrNull() ?: throw IllegalArgumentException("Invalid minute value")

            // 检查小时和分钟的范围
            if (hour in 0..23 && minute in 0..59) {
                // 返回结果
                return Pair(hour, minute)
            } else {
                // Out-of-range values such as "24:00" or "12:60" are rejected here with
                // IllegalArgumentException.
                throw IllegalArgumentException("Hour should be in range 0-23, minute should be in range 0-59")
            }
        } else {
            // Input without a colon, or of another length, such as "0930" or "9:5", ends here.
            throw IllegalArgumentException("Invalid time format, should be 'HH:MM'")
        }
    }

    /**
     * 获取下一个节点位置
     * @param seriesTaskItemMap 连续任务项目
     * @param drawProgress 任务进度
     * @return 大于任务进度的最近节点，没有则为 0
     */
    fun getNextProgressNode(
        seriesTaskItemMap: Map<String, SeriesTaskItem>,
        drawProgress: Int,
    ): Int {
        // Returned when no node is larger than drawProgress, including when the map is empty.
        val realNode = 0
        // 集合的映射，获取节点
        return seriesTaskItemMap.map { it.key.toInt() to it.key }
            // 过滤器，任务进度小于集合节点
            .filter {
                // Every key must parse as an Int, otherwise the toInt call in the map step throws
                // NumberFormatException. Only nodes strictly greater than the progress are kept,
                // so reaching a node exactly moves on to the next one.
                it.first > drawProgress
            }
            // 取与任务进度差值最小的节点
            .minByOrNull {
                // Example: with keys "3", "7" and "10", a progress of 5 gives 7 and a progress of
                // 10 gives 0.
                it.first - drawProgress
            }?.let {
                // 集合转整型
                it.second.toInt()
            } ?: realNode
    }
}
