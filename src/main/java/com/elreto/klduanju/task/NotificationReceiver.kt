/*
 * Handles reminder broadcasts. The type extra picks which notification to post. Unless the repeat
 * extra is false, the same type, hour, minute and request code go to TaskUtil.setNextReminder,
 * which sets the next reminder back to this receiver.
 */
package com.elreto.klduanju.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.task.util.TaskUtil

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        // A missing type yields -1, which matches no branch, so nothing is posted but a repeat may
        // still be set.
        val notificationType = intent.getIntExtra("reminder_notification_type", -1)

       when(notificationType){
           100 -> {
               //发签到通知
               TaskUtil.sendSignInNotification(context, TaskCenterActivity::class.java)
           }
           110 -> {
               //发宝箱领金币通知
               TaskUtil.sendRewardNotification(context, 3000, 300, "开宝箱领金币", "请到福利中心开启宝箱，领取金币", TaskCenterActivity::class.java)
           }
           120 -> {
               //发饭点补贴通知
               MealClaimManager.getInstance(context).sendClaimNotification(context, 0)
           }
       }

        // Missing extras fall back to repeating at 19:00 with request code 2000.
        if(intent.getBooleanExtra("reminder_notification_is_repeat", true)){
            val hour = intent.getIntExtra("reminder_notification_hour", 19)
            val minute = intent.getIntExtra("reminder_notification_minute", 0)
            val requestCode = intent.getIntExtra("reminder_notification_request_code", 2000)
            TaskUtil.setNextReminder(context, requestCode, notificationType, hour, minute, true, NotificationReceiver::class.java)
        }
    }


}
