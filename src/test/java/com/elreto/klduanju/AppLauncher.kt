package com.elreto.klduanju

import android.app.Activity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): the host's part only. Starts the replacement server, points the app at it,
 * launches SplashActivity from the launcher intent or a deep-link URI (first argument), starts what the app
 * starts, and prints the activity on screen with its visible texts. "agree" as an argument taps the privacy
 * dialog's agree button, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val args = System.getProperty("app.args", "").split(" ").filter { it.isNotBlank() }
        var activity: Activity = AppFlow.launch(args.firstOrNull { it.contains("://") })
        if ("agree" in args) AppFlow.answerPrivacy(true)
        AppFlow.idle(1000)
        while (true) activity = AppFlow.follow(activity) ?: AppFlow.idle(6000).let { AppFlow.follow(activity) } ?: break
        println("Activity on screen: ${activity.javaClass.name}")
        println("Texts: ${AppFlow.texts(activity.window.decorView)}")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog ${it.javaClass.simpleName}: ${AppFlow.texts(it.window!!.decorView)}")
        }
    }
}

fun main(args: Array<String>) {
    System.setProperty("app.args", args.joinToString(" "))
    System.exit(if (JUnitCore.runClasses(AppLauncher::class.java).wasSuccessful()) 0 else 1)
}
