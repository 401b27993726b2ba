package net.cylarex.phonebridge3

import kotlinx.coroutines.Job

/**
 * Tracks the single active run: callers swap it in, clear it only while it
 * is still theirs, or detach whatever is active.
 */
class JobServiceRunGate {
    private var active: Job? = null

    fun replace(job: Job): Job? = synchronized(this) {
        // Atomic swap that returns the previous run so the caller can stop it.
        active.also { active = job }
    }

    fun clearIfActive(job: Job): Boolean = synchronized(this) {
        // Identity check, so an older run finishing late cannot clear a newer one.
        if (active === job) {
            active = null
            true
        } else {
            false
        }
    }

    fun detachActive(): Job? = synchronized(this) {
        active.also { active = null }
    }
}
