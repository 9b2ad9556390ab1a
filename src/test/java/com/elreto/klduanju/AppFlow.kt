package com.elreto.klduanju

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.views.PrivacyDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration

/** Runs the app the way Android would: the replacement server up, App created, SplashActivity launched. */
object AppFlow {
    val server: String by lazy { StubServer.start(0).also { System.setProperty("klduanju.server", it) } }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A new process: the app's static state as a fresh start has it (Robolectric keeps statics between tests). */
    fun freshProcess() {
        SecurePreferences::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        CsjSDKConst.isStartSuccess = false
    }

    /** Launches SplashActivity from the launcher intent, or from a deep-link [uri]. */
    fun launch(uri: String? = null, fresh: Boolean = true): Activity {
        server
        if (fresh) freshProcess()
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        idle()
        return splash
    }

    /** Presses the privacy dialog's agree (or disagree) button, if it shows. */
    fun answerPrivacy(agree: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as? PrivacyDialog ?: return
        if (!dialog.isShowing) return
        dialog.findViewById<View>(if (agree) R.id.dialogEnsure else R.id.dialogCancel).performClick()
        idle()
    }

    /** Starts the activity that [from] started last, as Android would, and returns it (or null). */
    fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, next).setup().get()
        idle()
        return activity
    }

    /** From the start to MainActivity: consent, SDK start, open-screen ad skipped. */
    fun toMain(): MainActivity {
        var activity: Activity = launch()
        answerPrivacy(true)
        idle(1000)
        while (activity !is MainActivity) {
            activity = follow(activity) ?: run { idle(6000); follow(activity) } ?: error("stuck on $activity")
        }
        idle(500)
        return activity
    }

    /** The texts of the visible TextViews below [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
