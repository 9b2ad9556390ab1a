/*
 * Keeps youth-mode state in SecurePreferences: the on/off flag, a four-character password and the
 * time of the last tip. The fragment reads isModeEnabled, checks input with verifyPassword and
 * flips the flag with setModeEnabled, which also erases the password when the mode goes off.
 */
package com.elreto.klduanju.settings

import android.content.Context
import android.widget.Toast
import com.elreto.klduanju.App
import com.elreto.klduanju.R
import com.elreto.klduanju.utils.SecurePreferences

object YouthModeManager {
    /**
     * Runs on first access to the object and initialises SecurePreferences with the application
     * context if it is not set up yet.
     */
    init {
        if (!SecurePreferences.isInited()) {
            SecurePreferences.init(App.instance.applicationContext)
        }
    }


    /**
     * Stores the value as given, without the checks of the overload below.
     */
    fun savePassword(password: String) {
        SecurePreferences.putString(KEY_PASSWORD, password)
    }

    fun savePassword(context: Context, newPwd: String, confirmPwd: String): Boolean {
        // Only the length is checked, so any four characters pass; "123" or "12345" shows the
        // format tip and returns false.
        if (newPwd.length != 4) {
            showToast(context, context.getString(R.string.teenager_mode_password_format_tip))
            return false
        }

        // 验证两次输入是否一致
        if (newPwd != confirmPwd) {
            showToast(context, context.getString(R.string.teenager_mode_password_verify_error_tip))
            return false
        }

        // 存储密码
        SecurePreferences.putString(KEY_PASSWORD, newPwd)
        return true
    }

    fun getPassword(): String {
        return SecurePreferences.getString(KEY_PASSWORD, "")
    }

    fun verifyPassword(input: String): Boolean {
        // Empty input is rejected up front, so a missing password, which reads back as empty, can
        // never be matched.
        if(input.isNotEmpty()) {
            return SecurePreferences.getString(KEY_PASSWORD, "") == input
        } else {
            return false
        }
    }

    fun setModeEnabled(enabled: Boolean) {
        SecurePreferences.putBoolean(KEY_MODE_ENABLED, enabled)
        // Turning the mode off discards the password, so enabling it again needs a new one.
        if (!enabled) {
            SecurePreferences.removeString(KEY_PASSWORD)
        }
    }

    fun isModeEnabled(): Boolean {
        return SecurePreferences.getBoolean(KEY_MODE_ENABLED, false)
    }

    fun setLastTipTime(tipTime: Long) {
        SecurePreferences.putLong(KEY_YOUTH_LAST_TIP_TIME, tipTime)
    }

    fun getLastTipTime(): Long {
        // Returns 0 when no tip time has been saved.
        return SecurePreferences.getLong(KEY_YOUTH_LAST_TIP_TIME, 0L)
    }

    private fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // 存储键
    private const val KEY_PASSWORD = "youth_password"
    private const val KEY_MODE_ENABLED = "youth_mode_enabled"
    private const val KEY_YOUTH_LAST_TIP_TIME = "youth_last_tip_time"
}
