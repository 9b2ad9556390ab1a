/*
 * Tracks a seven-day sign-in streak, pays the coin reward for each day and schedules a daily
 * reminder alarm. One process-wide instance keeps the in-memory day index, while the last sign-in
 * time and the index are stored in SecurePreferences through SignInPreferencesManager.
 * getCurrentDay compares the stored time with now and either keeps the index or clears the streak,
 * and signIn and getSignInStatus both call it before using the index.
 */
package com.elreto.klduanju.task

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.SecurePreferences
import java.util.Calendar

class SignInManager private constructor(private val appContext: Context) {

    /**
     * Coins per day of the cycle; its size, 7, is the cycle length and the upper bound for the day
     * index.
     */
    private val rewardConfig: MutableList<Int> = mutableListOf(88,188,88,288,388,288, 888)
    /**
     * Days already claimed in this cycle, from 0 to 7, which is also the index of the next reward.
     */
    private var currentDay: Int

    companion object {
        private const val TAG = "SignInManager"
        @Volatile
        private var instance: SignInManager? = null

        /**
         * Double-checked locking on the volatile field builds at most one instance, and only the
         * application context is kept.
         */
        fun getInstance(context: Context): SignInManager {
            val appContext = context.applicationContext
            return instance ?: synchronized(this) {
                instance ?: SignInManager(appContext).also { instance = it }
            }
        }
    }

    init {
        if (!SecurePreferences.isInited()) {
            SecurePreferences.init(appContext)
        }

        currentDay = if (SecurePreferences.isInited()) {
            SecurePreferences.getInt(SignInPreferencesManager.CACHED_CURRENT_DAY, 0)
        } else {
            0
        }
    }



    fun signIn(): Int {
        val lastSignInTime = SignInPreferencesManager.getLastSignInDate()
        val today = Calendar.getInstance().timeInMillis

        if(TaskUtil.calculateDaysDifference(lastSignInTime, today)==0){
            // return 0 for today is signed
            return 0
        }

        // Example: with a stored index of 2 and a last sign-in yesterday this gives 2, so the
        // reward is rewardConfig[2] = 88 and index 3 is saved together with the current time.
        currentDay = getCurrentDay()

        return if (currentDay < rewardConfig.size) {
            val reward = rewardConfig[currentDay]
            currentDay++
            SignInPreferencesManager.setLastSignInDate(Calendar.getInstance().timeInMillis)
            SignInPreferencesManager.setCachedCurrentDay(currentDay)
            reward
        } else {
            // Reset if the cycle is complete
            currentDay = 0
            rewardConfig[0]
        }
    }

    fun resetSignIn() {
        currentDay = 0
        SignInPreferencesManager.setLastSignInDate(0)
        SignInPreferencesManager.setCachedCurrentDay(currentDay)
    }

    fun todayIsSigned():Boolean{
        val lastSignInTime = SignInPreferencesManager.getLastSignInDate()
        val today = Calendar.getInstance().timeInMillis

        if(TaskUtil.calculateDaysDifference(lastSignInTime, today)==0){
            return true
        }else
            return false
    }

    fun getRewards(): List<Int> {
        return rewardConfig
    }

    fun getSignInStatus(): List<Boolean> {
        currentDay = getCurrentDay()
        // Day i counts as signed when i is below the index; with index 3 the result is true, true,
        // true, false, false, false, false.
        return rewardConfig.mapIndexed { index, _ -> index < currentDay }
    }

    fun getCurrentDay(): Int {
        val lastSignInTime = SignInPreferencesManager.getLastSignInDate()

        val today = Calendar.getInstance().timeInMillis
        // A stored time of 0 means never signed or just reset, so the cycle starts at day 0
        // without another reset.
        return if (lastSignInTime == 0L) {
            0
        } else {
            when (TaskUtil.calculateDaysDifference(lastSignInTime, today)) {
                0 -> currentDay // Today's sign-in has been recorded
                // With a full week (index 7) and a last sign-in yesterday, the stored streak is
                // cleared so the next sign-in pays rewardConfig[0] again.
                1 -> if (currentDay < rewardConfig.size) currentDay else { resetSignIn(); 0 } // Yesterday's sign-in has been recorded, acceptable to continue; a finished week starts again
                else -> {
                    // The gap in sign-ins is too large, need to reset
                    resetSignIn()
                    0
                }
            }
        }
    }

    fun getMaxSignedDayNum():Int{
        return rewardConfig.size
    }


    /**
     * Set the daily reminder push
     *
     * @hour The hour when the reminder push occurs
     *
     * hour  int: Specify the hour (from 0 to 23)
     *
     * minute int: Specify the minute (from 0 to 59)
     *
     * @return boolean
     *        true if the reminder is set successfully;
     *        false if there is an exception or the setting fails
     */
    fun setSignInReminder(hour:Int, minute:Int):Boolean{
        return setSignInReminder(appContext, hour, minute)
    }

    private fun setSignInReminder(context: Context,hour:Int, minute:Int):Boolean{
        return try {
            val quoteAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 2000 with FLAG_UPDATE_CURRENT gives the same broadcast PendingIntent on
            // every call, so a new call replaces the alarm rather than adding a second one.
            val quoteAlarmIntent = Intent(context, SignInReceiver::class.java).let { intent ->
                PendingIntent.getBroadcast(context, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            // Example: called at 10:00 with hour 9 and minute 0, today's 9:00 has passed, so the
            // first alarm is tomorrow at 9:00, repeating daily after that.
            val quoteAlarmCalendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                // A time already passed today fires first tomorrow
                if (before(Calendar.getInstance())) {
                    add(Calendar.DAY_OF_MONTH, 1)
                }
            }

            quoteAlarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                quoteAlarmCalendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                quoteAlarmIntent
            )
            true
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            false
        }

    }

    /**
     * Removes only the shown reminder, id 203 as posted by SignInReceiver; the repeating alarm
     * stays scheduled.
     */
    fun cancelSignInReminder(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(203)
    }

    /**
     * Both keys read as 0 when absent, which the init block and getCurrentDay treat as a fresh
     * streak.
     */
    object SignInPreferencesManager {
        const val LAST_SIGN_IN_DATE = "last_sign_in_date"
        const val CACHED_CURRENT_DAY ="cached_current_day"

        fun setLastSignInDate(lastSignInDate:Long) {
            SecurePreferences.putLong(LAST_SIGN_IN_DATE, lastSignInDate)
        }

        fun getLastSignInDate():Long {
            return SecurePreferences.getLong(LAST_SIGN_IN_DATE, 0L)
        }

        fun setCachedCurrentDay(currentDay:Int){
            SecurePreferences.putInt(CACHED_CURRENT_DAY, currentDay)
        }

        fun getCachedCurrentDay(): Int {
            return SecurePreferences.getInt(CACHED_CURRENT_DAY, 0)
        }

    }
}
