/*
 * Counts start and stop callbacks so the app can ask whether any of its activities is visible; the
 * other hooks do nothing.
 */
package org.alvevex.kdeconnect.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Counts the app's started activities; KdeConnect registers it at start. */
object LifecycleHelper : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var started = 0

    /**
     * Opening a second activity before the first stops gives 2; one stop leaves 1, still in the
     * foreground.
     */
    fun isInForeground(): Boolean = started > 0

    override fun onActivityStarted(activity: Activity) { started++ }
    override fun onActivityStopped(activity: Activity) { started-- }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
