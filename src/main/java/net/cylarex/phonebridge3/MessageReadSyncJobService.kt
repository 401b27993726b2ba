/*
 * Runs the read-state sync as a JobService, doing the work in a coroutine on the IO dispatcher.
 * Each start gets its own SupervisorJob token in runGate, and the run calls jobFinished and
 * MessageReadWatcher.reconcile only if clearIfActive still accepts its token. onStopJob detaches
 * and cancels the active token.
 */
package net.cylarex.phonebridge3

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MessageReadSyncJobService : JobService() {
    private val runGate = JobServiceRunGate()

    override fun onStartJob(params: JobParameters): Boolean {
        val runToken = SupervisorJob()
        // A run still held by the gate is cancelled before the new run begins.
        runGate.replace(runToken)?.cancel()
        CoroutineScope(runToken + Dispatchers.IO).launch {
            try {
                RelayMirror.syncReadState(applicationContext)
                // If the gate no longer holds this token, the run returns without calling
                // jobFinished.
                if (!runGate.clearIfActive(runToken)) return@launch
            } catch (cancelled: CancellationException) {
                if (runGate.clearIfActive(runToken)) {
                    jobFinished(params, false)
                    MessageReadWatcher.reconcile(applicationContext)
                }
                // The cancellation is rethrown so the coroutine still ends as cancelled.
                throw cancelled
            } catch (error: Throwable) {
                Log.e("PhoneBridgeReadSync", "Read-state job failed", error)
                if (!runGate.clearIfActive(runToken)) return@launch
            }
            jobFinished(params, false)
            MessageReadWatcher.reconcile(applicationContext)
        }
        // Returning true tells the system the work continues after this method returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runGate.detachActive()?.cancel()
        // Returning true asks the system to reschedule the stopped job.
        return true
    }
}
