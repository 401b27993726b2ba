/*
 * Runs one phone-bridge wake pass as a WorkManager coroutine job. It exits with success when the
 * device is unpaired, server transport is off, or a named capability is disabled. Otherwise it
 * passes self-hosted push state and two lambdas to performPhoneBridgeWakePass: one reconciles the
 * push service and one pulls commands through ServerSync. The pass result becomes WorkManager
 * success or retry.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PhoneBridgeWakeWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Success rather than failure, so WorkManager does not reschedule work that has nothing to
        // do.
        if (!RelayPrefs.paired(applicationContext)) return Result.success()

        if (!TransportPrefs.serverEnabled(applicationContext)) return Result.success()

        // A missing or blank capability becomes null, which skips the per-capability check and
        // hands null to ServerSync.perform.
        val capability = inputData.getString(KEY_CAPABILITY)?.takeIf { it.isNotBlank() }
        if (capability != null && !SyncCapabilityPrefs.serverEnabled(applicationContext, capability)) {
            return Result.success()
        }
        val selfHostedRequested = TransportPrefs.selfHostedPushEnabled(applicationContext)
        // This is false when the input key is absent.
        val recoveryWatchdog = inputData.getBoolean(KEY_RECOVERY_WATCHDOG, false)

        return when (
            performPhoneBridgeWakePass(
                recoveryWatchdog = recoveryWatchdog,
                selfHostedPushEnabled = selfHostedRequested,
                selfHostedRecentlyAlive = healthySelfHostedPush(
                    selfHostedPushEnabled = selfHostedRequested,
                    streamConnected = SelfHostedPushService.isStreamConnected(),
                    recentlyAlive = PhoneBridgeHealth.selfHostedRecentlyAlive(
                        applicationContext,
                        RECOVERY_ALIVE_MAX_AGE_MS
                    )
                ),
                timeoutMs = WAKE_PASS_TIMEOUT_MS,
                reconcilePush = {
                    SelfHostedPushService.reconcile(applicationContext)
                },
                pullCommands = {
                    ServerSync.perform(applicationContext, capability)
                }
            )
        ) {
            // Both outcomes finish the work; only RETRY asks WorkManager to run it again.
            WakePassResult.SKIPPED_HEALTHY,
            WakePassResult.COMPLETED -> Result.success()
            WakePassResult.RETRY -> Result.retry()
        }
    }

    companion object {
        const val KEY_CAPABILITY = "capability"
        const val KEY_RECOVERY_WATCHDOG = "recovery_watchdog"

        private const val WAKE_PASS_TIMEOUT_MS = 30_000L
        /**
         * 3 * 60,000 = 180,000 ms, so a liveness record counts only if it is at most three minutes
         * old.
         */
        private const val RECOVERY_ALIVE_MAX_AGE_MS = 3 * 60_000L
    }
}
