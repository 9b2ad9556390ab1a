/*
 * Turns each reminder broadcast into a notification that opens SplashActivity with the extra
 * msgtype set to signin_reminder_notification. It posts with id 203 on channel sign_in_channel, so
 * a new reminder replaces one still shown, and cancelSignInReminder can remove it by the same id.
 */
package com.elreto.klduanju.task

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.elreto.klduanju.R
import com.elreto.klduanju.SplashActivity

class SignInReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context is ignored and nothing is posted.
        context?.let {
            sendSignInNotification(it)
        }
    }

    private fun sendSignInNotification(context: Context) {
        val splashIntent = Intent(context, SplashActivity::class.java).apply {
            putExtra("msgtype", "signin_reminder_notification")
        }
        val requestType = 2000
        // This activity request code 2000 does not clash with the broadcast one of the same
        // number, since PendingIntents of different kinds are kept apart.
        val pendingIntent = PendingIntent.getActivity(context, requestType, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = "sign_in_channel"
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.elreto_sys_notification)
            .setContentTitle("签到提醒")
            .setContentText("今天是签到的好日子，快来领取奖励吧！")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(203, builder.build())
    }
}
