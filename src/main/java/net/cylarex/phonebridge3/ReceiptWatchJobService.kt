package net.cylarex.phonebridge3

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs when MediaStore reports new images. A content-trigger job fires once, so every finished
 * run hands back to ReceiptWatcher to arm the next one.
 */
class ReceiptWatchJobService : JobService() {
    private val runGate = JobServiceRunGate()

    override fun onStartJob(params: JobParameters): Boolean {
        val runToken = SupervisorJob()
        runGate.replace(runToken)?.cancel()
        CoroutineScope(runToken + Dispatchers.IO).launch {
            try {
                ReceiptScanner.scanNew(applicationContext)
                if (!runGate.clearIfActive(runToken)) return@launch
            } catch (cancelled: CancellationException) {
                if (runGate.clearIfActive(runToken)) {
                    jobFinished(params, false)
                    ReceiptWatcher.reconcile(applicationContext)
                }
                throw cancelled
            } catch (error: Throwable) {
                Log.e("PhoneBridgeReceipts", "Receipt watch job failed", error)
                if (!runGate.clearIfActive(runToken)) return@launch
            }
            jobFinished(params, false)
            ReceiptWatcher.reconcile(applicationContext)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runGate.detachActive()?.cancel()
        return true
    }
}
