/*
 * A job service that finishes each job at once, does no work, and never asks for a reschedule.
 */
package net.cylarex.phonebridge3

import android.app.job.JobParameters
import android.app.job.JobService

class RelaySafetyJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        jobFinished(params, false)
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
