/*
 * Keeps one JobScheduler job, under a fixed id, in step with the pairing, transport and SMS sync
 * settings and the READ_SMS permission: reconcile schedules it when all of them hold and cancels
 * it otherwise. The job starts MessageReadSyncJobService when SMS or MMS provider content, or
 * anything beneath it, changes. Scheduling again with the same id replaces the pending job, so
 * repeated reconcile calls never stack jobs.
 */
package net.cylarex.phonebridge3

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

object MessageReadWatcher {
    private const val JOB_ID = 42135

    fun reconcile(context: Context) {
        val appContext = context.applicationContext
        try {
            // Content-URI triggers need API 24, so older devices always take the cancel path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                RelayPrefs.paired(appContext) && TransportPrefs.serverEnabled(appContext) &&
                SyncCapabilityPrefs.serverEnabled(appContext, "sms") && permitted(appContext)
            ) schedule(appContext) else cancel(appContext)
        } catch (t: Throwable) {
            Log.e("PhoneBridgeReadSync", "Read-state watcher scheduling failed", t)
            // On any failure the job is cancelled, and that cancel is itself guarded so reconcile
            // does not throw.
            runCatching { cancel(appContext) }
        }
    }

    private fun permitted(context: Context) = ContextCompat.checkSelfPermission(context,
        Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

    @RequiresApi(Build.VERSION_CODES.N)
    private fun schedule(context: Context) {
        // The job runs once changes have been quiet for 900 ms, but no later than 3500 ms after
        // the first change, even if changes keep coming.
        val info = JobInfo.Builder(JOB_ID, ComponentName(context, MessageReadSyncJobService::class.java))
            .addTriggerContentUri(
                JobInfo.TriggerContentUri(Telephony.Sms.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .addTriggerContentUri(
                JobInfo.TriggerContentUri(Telephony.Mms.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
            .setTriggerContentUpdateDelay(900)
            .setTriggerContentMaxDelay(3500)
            .build()
        context.getSystemService(JobScheduler::class.java).schedule(info)
    }

    private fun cancel(context: Context) {
        context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    }
}
