package net.cylarex.phonebridge3

import android.app.job.JobScheduler
import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Self-hosted safety-net orchestration only.
 *
 * WorkManager runs a 15-minute recovery watchdog that needs a connected network. It is scheduled
 * only while paired with the server and self-hosted push enabled, and cancelled otherwise.
 */
object RelayScheduler {
    /**
     * This ID is cancelled in JobScheduler. Changing it would leave a job scheduled under the old
     * ID in place.
     */
    private const val LEGACY_JOB_ID = 42_076
    private const val WORK_NAME = "phonebridge-selfhosted-wake-watchdog"

    /**
     * Safe to call repeatedly. The watchdog runs only when all three conditions hold.
     */
    fun reconcile(context: Context) {
        val appContext = context.applicationContext
        val shouldRun = RelayPrefs.paired(appContext) &&
            TransportPrefs.serverEnabled(appContext) &&
            TransportPrefs.selfHostedPushEnabled(appContext)
        if (shouldRun) schedule(appContext) else cancel(appContext)
    }

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        // Drop any job left over from the older JobScheduler-based scheduling.
        runCatching { appContext.getSystemService(JobScheduler::class.java).cancel(LEGACY_JOB_ID) }
        val data = Data.Builder()
            .putString(PhoneBridgeWakeWorker.KEY_CAPABILITY, "command")
            .putBoolean(PhoneBridgeWakeWorker.KEY_RECOVERY_WATCHDOG, true)
            .build()
        // 15 minutes is the shortest period WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<PhoneBridgeWakeWorker>(15L, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(data)
            .build()
        // KEEP leaves an already enqueued watchdog untouched, so repeated calls don't reset its
        // timing. New data or constraints take effect only after a cancel.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun cancel(context: Context) {
        val appContext = context.applicationContext
        // Failures are swallowed so cancelling never throws.
        runCatching { appContext.getSystemService(JobScheduler::class.java).cancel(LEGACY_JOB_ID) }
        runCatching { WorkManager.getInstance(appContext).cancelUniqueWork(WORK_NAME) }
    }
}
