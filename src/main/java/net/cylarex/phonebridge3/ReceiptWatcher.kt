package net.cylarex.phonebridge3

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

object ReceiptWatcher {
    private const val JOB_ID = 42136

    fun reconcile(context: Context) {
        val appContext = context.applicationContext
        try {
            // Content-URI triggers need API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                ReceiptPrefs.watchEnabled(appContext) && permitted(appContext)
            ) {
                // The cursor is set at the newest photo when watching starts, so the first
                // triggered scan takes the photos added after this point rather than skipping them.
                if (!ReceiptPrefs.initialized(appContext)) {
                    ReceiptScanner.latestCursor(appContext).let { ReceiptPrefs.setCursor(appContext, it.first, it.second) }
                }
                schedule(appContext)
            } else cancel(appContext)
        } catch (t: Throwable) {
            Log.e("PhoneBridgeReceipts", "Receipt watcher scheduling failed", t)
            runCatching { cancel(appContext) }
        }
    }

    fun permitted(context: Context) = ContextCompat.checkSelfPermission(context,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    @RequiresApi(Build.VERSION_CODES.N)
    private fun schedule(context: Context) {
        // A camera burst or a gallery import is batched until 2 s pass with no further change, and
        // the scan never waits more than 10 s after the first change.
        val info = JobInfo.Builder(JOB_ID, ComponentName(context, ReceiptWatchJobService::class.java))
            .addTriggerContentUri(
                JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .setTriggerContentUpdateDelay(2_000)
            .setTriggerContentMaxDelay(10_000)
            .build()
        context.getSystemService(JobScheduler::class.java).schedule(info)
    }

    private fun cancel(context: Context) {
        context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    }
}
