package net.cylarex.phonebridge3

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Ends the LAN wake when the controller no longer reports it as active.
 */
class LanSleepWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // A wake still reported active is left running.
        if (!LanWakeController.isWakeActive(applicationContext)) {
            LanWakeController.endWake(applicationContext)
        }
        // Reports success even when nothing was ended, so the work is not retried.
        return Result.success()
    }
}
