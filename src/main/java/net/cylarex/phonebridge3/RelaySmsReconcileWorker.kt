/*
 * Defers an SMS sync to WorkManager. enqueue schedules one uniquely named run that waits 700 ms
 * and for a connected network. doWork checks three preference gates before calling
 * RelayMirror.syncNewSms. WorkManager retries failures with exponential backoff, up to a retry
 * cap.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * One-shot worker that runs [RelayMirror.syncNewSms] once the network is
 * connected, retrying with exponential backoff on failure.
 */
class RelaySmsReconcileWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A disabled gate returns success rather than failure, so WorkManager schedules no retry
        // while the feature is switched off.
        if (!TransportPrefs.serverEnabled(applicationContext)) return Result.success()
        if (!RelayPrefs.paired(applicationContext)) return Result.success()

        // Skip unless the server has the "sms" capability enabled.
        if (!SyncCapabilityPrefs.serverEnabled(applicationContext, "sms")) return Result.success()

        return try {
            RelayMirror.syncNewSms(applicationContext)
            Result.success()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // runAttemptCount starts at 0, so counts 0 to 4 ask for a retry and the run with count
            // 5 gives up, which allows at most six runs in total.
            if (runAttemptCount < MAX_RETRIES) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "phonebridge-sms-reconcile"
        private const val MAX_RETRIES = 5

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(RelaySmsReconcileWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(700, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels any queued or running request under the same name. Calling enqueue
            // several times within the 700 ms delay therefore leaves a single run, and each call
            // restarts the delay.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
