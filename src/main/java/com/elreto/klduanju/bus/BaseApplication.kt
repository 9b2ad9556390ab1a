/*
 * Gives process-wide static access to the Application and, through weak references, to activities,
 * so that holding a reference here never keeps an activity alive.
 */
package com.elreto.klduanju.bus

import android.app.Activity
import android.app.Application
import androidx.multidex.MultiDexApplication
import java.lang.ref.WeakReference

class BaseApplication : MultiDexApplication() {

    companion object {
        @Volatile
        lateinit var instance: Application

        @Volatile
        lateinit var weakTopActivity: WeakReference<Activity>
        /**
         * Throws if read before weakTopActivity is assigned, and returns null once that activity
         * has been collected.
         */
        val topActivity: Activity?
            get() = weakTopActivity.get()

        @Volatile
        lateinit var weakTopRunningActivity: WeakReference<Activity>
        val topRunningActivity: Activity?
            get() = weakTopRunningActivity.get()

    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }


}
