/*
 * Keeps a forum session id in private SharedPreferences and renews it on a repeating timer on the
 * main-thread Handler, started as soon as an instance is built. Every 30 minutes the timer reads
 * the stored id and, if one exists, sends an asynchronous GET to the renew endpoint; a network
 * failure or a non-success response clears the id and stops the timer. Without a stored id the
 * tick sends nothing but still reschedules itself. Once stopped, the timer stays off for this
 * instance: saveSessionId writes the id but does not restart it.
 */
package com.elreto.klduanju.login

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DiscuzSessionManager(context: Context) {
    companion object {
        const val DISCUZ_SESSION_MANAGER = "discuz_session_manager"
        const val DISCUZ_API_BASE_URL = "https://your-discuz-forum.com/api/"
    }

    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(DISCUZ_SESSION_MANAGER, Context.MODE_PRIVATE)
    }

    private val sessionKey = "discuz_session_id"
    private val sessionRenewalInterval = 30 * 60 * 1000L // 30 minutes
    /**
     * Main-looper handler, so every tick of the renewal runnable and every stop run on the main
     * thread, one after another.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var renewalRunnable: Runnable? = null

    private val client = OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .build()

    init {
        startSessionRenewal()
    }

    fun getSessionId(): String? {
        return sharedPreferences.getString(sessionKey, null)
    }

    fun saveSessionId(sessionId: String) {
        sharedPreferences.edit {
            putString(sessionKey, sessionId)
        }
    }

    fun clearSessionId() {
        sharedPreferences.edit {
            remove(sessionKey)
        }
        // OkHttp callbacks call this on a background thread, so the stop is posted to the main
        // thread, where the runnable also runs; removing it and nulling the field can then never
        // interleave with a tick.
        handler.post { stopSessionRenewal() }
    }

    private fun startSessionRenewal() {
        renewalRunnable = Runnable {
            renewSession()
            // Reposts itself only while the field is still set; after stopSessionRenewal nulls it,
            // the let is skipped and the loop ends.
            renewalRunnable?.let { handler.postDelayed(it, sessionRenewalInterval) }
        }
        renewalRunnable?.let { handler.postDelayed(it, sessionRenewalInterval) }
    }

    private fun stopSessionRenewal() {
        renewalRunnable?.let {
            handler.removeCallbacks(it)
            renewalRunnable = null
        }
    }

    private fun renewSession() {
        // With no stored id the method returns without a request, but the caller still reposts, so
        // the timer keeps ticking.
        val sessionId = getSessionId() ?: return
        
        // Send request to Discuz API to renew session
        val request = Request.Builder()
            .url("${DISCUZ_API_BASE_URL}session/renew?session_id=$sessionId")
            .build()
        
        // The call runs asynchronously; the main thread is never blocked, and both callbacks
        // arrive on OkHttp's threads.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Handle network failure
                clearSessionId()
            }
            
            override fun onResponse(call: Call, response: Response) {
                // Handle response
                response.use {
                    if (!it.isSuccessful) {
                        clearSessionId()
                    }
                }
            }
        })
    }
}
