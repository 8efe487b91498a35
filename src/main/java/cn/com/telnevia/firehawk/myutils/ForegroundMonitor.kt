/*
 * Each register call hooks lifecycle callbacks that count started activities in started: going
 * from 0 to 1 reports foreground, and from 1 to 0 reports background.
 */
package cn.com.telnevia.firehawk.myutils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tells when the app's first activity starts and when its last one stops. */
class ForegroundMonitor {
    interface AppForegroundListener {
        fun onForeground()
        fun onBackground()
    }

    private var started = 0

    fun register(application: Application, listener: AppForegroundListener) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Compared before incrementing: the first start sees 0 and reports foreground, and
                // later starts only count.
                if (started++ == 0) listener.onForeground()
            }

            override fun onActivityStopped(activity: Activity) {
                // A configuration change counts down to 0 without reporting background, and the
                // new instance's start then reports foreground again.
                if (--started == 0 && !activity.isChangingConfigurations) listener.onBackground()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
