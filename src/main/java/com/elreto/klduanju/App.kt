/*
 * Keeps the Application object and weak references to the most recently created and most recently
 * resumed activities in static fields. Lifecycle callbacks registered in onCreate fill these
 * fields.
 */
package com.elreto.klduanju

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.multidex.MultiDexApplication
import java.lang.ref.WeakReference

class App : MultiDexApplication() {

    companion object {
        private const val TAG = "KLDuanJuApp"
        @Volatile
        lateinit var instance: Application
        @Volatile
        lateinit var weakTopActivity: WeakReference<Activity>
        @Volatile
        lateinit var weakTopRunningActivity: WeakReference<Activity>

        /**
         * Reading this before any activity has been created throws, because the lateinit field is
         * still unset. Once it is set, it yields null after that activity has been garbage
         * collected.
         */
        val topActivity: Activity? get() = weakTopActivity.get()

        val topRunningActivity: Activity? get() = weakTopRunningActivity.get()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(ElretoLife())
    }

    class ElretoLife : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // This is overwritten on every creation and never cleared on destroy, so it can refer
            // to a finished activity until another one is created.
            weakTopActivity = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {
            weakTopRunningActivity = WeakReference(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {

        }
    }
}
