package com.elreto.klduanju.login

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Stores a WeChat login result in private SharedPreferences: access and refresh tokens, the open
 * id, the union id, and an absolute expiry time. Validity compares the current time with that
 * stored expiry. The getters return null when nothing has been saved. Clearing removes all five
 * keys in a single edit.
 */
class WeChatSessionManager(context: Context) {
    companion object {
        const val WECHAT_SESSION_MANAGER = "wechat_session_manager"
    }

    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(WECHAT_SESSION_MANAGER, Context.MODE_PRIVATE)
    }

    private val accessTokenKey = "wechat_access_token"
    private val refreshTokenKey = "wechat_refresh_token"
    private val openIdKey = "wechat_openid"
    private val unionIdKey = "wechat_unionid"
    private val expiresAtKey = "wechat_expires_at"

    fun saveWeChatLoginInfo(accessToken: String, refreshToken: String, openId: String, unionId: String, expiresIn: Long) {
        // All five values are written in one edit and applied together. The expiry is calculated
        // at save time: expiresIn 7200 stores the current time plus 7,200,000 ms, two hours ahead.
        sharedPreferences.edit {
            putString(accessTokenKey, accessToken)
            putString(refreshTokenKey, refreshToken)
            putString(openIdKey, openId)
            putString(unionIdKey, unionId)
            // Calculate expiration time (current time + expiresIn seconds)
            putLong(expiresAtKey, System.currentTimeMillis() + expiresIn * 1000)
        }
    }

    fun getAccessToken(): String? {
        return sharedPreferences.getString(accessTokenKey, null)
    }

    fun getOpenId(): String? {
        return sharedPreferences.getString(openIdKey, null)
    }

    fun getUnionId(): String? {
        return sharedPreferences.getString(unionIdKey, null)
    }

    fun isAccessTokenValid(): Boolean {
        // Defaults to 0 when no login is stored or after clearing, so the token counts as invalid
        // until the next save.
        val expiresAt = sharedPreferences.getLong(expiresAtKey, 0)
        return System.currentTimeMillis() < expiresAt
    }

    fun clearWeChatLoginInfo() {
        sharedPreferences.edit {
            remove(accessTokenKey)
            remove(refreshTokenKey)
            remove(openIdKey)
            remove(unionIdKey)
            remove(expiresAtKey)
        }
    }

    // Placeholder method for refreshing access token
    fun refreshAccessToken(callback: (String) -> Unit) {
        val refreshToken = sharedPreferences.getString(refreshTokenKey, null)
        if (refreshToken == null) {
            // No refresh token available
            return
        }

        // Simulate a successful response
        callback("mocked_new_access_token")
    }
}
