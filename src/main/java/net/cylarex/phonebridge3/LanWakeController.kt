/*
 * Keeps a short-lived LAN wake lease, stored as an absolute expiry time in private shared
 * preferences. `wake` writes the expiry, reloads local plugins, forces a connection refresh, and
 * queues a one-off `LanSleepWorker` for shortly after the lease ends. `endWake` clears the expiry,
 * reloads plugins and reconciles the local transport. `isWakeActive` only compares the current
 * time with the stored expiry.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.SharedPreferences

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import org.alvevex.kdeconnect.BackgroundService

object LanWakeController {
    private const val PREFS = "phonebridge_lan_wake"
    private const val KEY_UNTIL = "wake_until_ms"
    const val DEFAULT_LEASE_MS = 45_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns false when no lease was ever written, because the default 0 always lies in the past.
     */
    fun isWakeActive(context: Context): Boolean =
        System.currentTimeMillis() < prefs(context).getLong(KEY_UNTIL, 0L)

    /** Opens a temporary LAN wake lease; a given capability must have LAN enabled. */
    fun wake(context: Context, capability: String? = null, leaseMs: Long = DEFAULT_LEASE_MS) {
        val app = context.applicationContext
        if (!TransportPrefs.localEnabled(app)) return
        if (capability != null && !SyncCapabilityPrefs.lanEnabled(app, capability)) return

        // The lease is kept between 10 seconds and 5 minutes, so 1000 becomes 10000 and 600000
        // becomes 300000.
        val clamped = leaseMs.coerceIn(10_000L, 5L * 60L * 1000L)
        prefs(app).edit().putLong(KEY_UNTIL, System.currentTimeMillis() + clamped).apply()
        SyncCapabilityPrefs.reloadLocalPlugins(app)
        runCatching { BackgroundService.ForceRefreshConnections(app) }
        // The worker is due 2 seconds after the lease ends, and REPLACE means a repeated wake
        // cancels the pending worker, so only the latest lease's timer stays.
        val request = OneTimeWorkRequest.Builder(LanSleepWorker::class.java)
            .setInitialDelay(clamped + 2_000L, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(app).enqueueUniqueWork(
            "phonebridge-lan-sleep",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun endWake(context: Context) {
        val app = context.applicationContext
        prefs(app).edit().putLong(KEY_UNTIL, 0L).apply()
        SyncCapabilityPrefs.reloadLocalPlugins(app)
        TransportPrefs.reconcileLocalTransport(app)
    }
}
