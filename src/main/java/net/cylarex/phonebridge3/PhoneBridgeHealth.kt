/*
 * Records the latest time and a short detail for each kind of event (process start, uncaught
 * exception, server sync or transport error, self-hosted start, failure, connect, alive and error,
 * wake, command) in one private SharedPreferences file, overwriting the previous value, so only
 * the last event of each kind is kept. json() reads all of these back and adds live process exit
 * history from ActivityManager to build one diagnostics object. Keys that were never written come
 * back as 0, false or an empty string. installCrashHandler should run early in each process. It
 * stamps the process start on every call but chains the uncaught-exception handler only once.
 */
package net.cylarex.phonebridge3

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Local diagnostics kept in private app preferences: process start and uncaught
 * exceptions, server sync and transport errors, self-hosted connection state,
 * wakes and commands. Exception classes, messages and stack traces are truncated.
 */
object PhoneBridgeHealth {
    /**
     * Name of the single preferences file that every key below is written to and read from.
     */
    private const val PREFS = "phonebridge_health"
    /**
     * Process-wide guard so that repeated installCrashHandler calls do not wrap the handler around
     * itself, which would record and delegate twice per crash.
     */
    private val crashHandlerInstalled = AtomicBoolean(false)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * process_start_ms is rewritten on every call, even when the handler is already installed, so
     * the last call's time wins.
     */
    fun installCrashHandler(context: Context) {
        // The application context is captured by the handler lambda so that the process-lifetime
        // handler never holds an Activity.
        val appContext = context.applicationContext
        prefs(appContext).edit()
            .putLong("process_start_ms", System.currentTimeMillis())
            .apply()

        // Only the first caller to flip the flag from false to true goes on to install the
        // handler; later callers return here.
        if (!crashHandlerInstalled.compareAndSet(false, true)) return
        // The existing handler is saved so that the platform's normal crash handling still runs
        // after the crash details are recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Only the thrown error's own frames are kept, not its cause or message, capped at
                // 40 frames and then 12,000 characters. For example, a 60-frame trace keeps 40
                // frames, and if those join to 15,000 characters, the first 12,000 are stored.
                val stack = error.stackTrace
                    .take(40)
                    .joinToString(separator = "\n") { it.toString() }
                    .take(12_000)
                // commit() writes synchronously because the process is about to die. An apply()
                // queued here might never reach disk.
                prefs(appContext).edit()
                    .putLong("last_uncaught_exception_ms", System.currentTimeMillis())
                    .putString("last_uncaught_exception_class", error.javaClass.name.take(240))
                    .putString("last_uncaught_exception_thread", thread.name.take(160))
                    .putString("last_uncaught_exception_stack", stack)
                    .commit()
            } catch (_: Throwable) {
                // Never let diagnostics prevent normal crash handling.
            }
            // Delegates to the saved handler. With none installed, the process kills itself so
            // that it does not linger after the uncaught error.
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
    }

    fun markServerSync(context: Context) {
        prefs(context).edit()
            .putLong("last_server_sync_ms", System.currentTimeMillis())
            .apply()
    }

    /**
     * Only the exception class name is stored, not its message.
     */
    fun markServerTransportError(context: Context, error: IOException) {
        prefs(context).edit()
            .putLong("last_server_transport_error_ms", System.currentTimeMillis())
            .putString("last_server_transport_error_class", error.javaClass.name.take(240))
            .apply()
    }

    /**
     * Start attempts, successful or not, stamp the attempt time, and the ok flag is overwritten
     * with this attempt's result.
     */
    fun markSelfHostedStart(context: Context, ok: Boolean) {
        prefs(context).edit()
            .putLong("last_self_hosted_start_attempt_ms", System.currentTimeMillis())
            .putBoolean("last_self_hosted_start_ok", ok)
            .apply()
    }

    fun markSelfHostedFailure(context: Context, message: String) {
        prefs(context).edit()
            .putLong("last_self_hosted_failure_ms", System.currentTimeMillis())
            .putString("last_self_hosted_failure", message.take(240))
            .apply()
    }

    /**
     * Connecting also counts as alive, so selfHostedRecentlyAlive is true right after a connection
     * even before any markSelfHostedAlive call.
     */
    fun markSelfHostedConnected(context: Context) {
        val now = System.currentTimeMillis()
        prefs(context).edit()
            .putLong("last_self_hosted_connected_ms", now)
            .putLong("last_self_hosted_alive_ms", now)
            .apply()
    }

    fun markSelfHostedAlive(context: Context) {
        prefs(context).edit()
            .putLong("last_self_hosted_alive_ms", System.currentTimeMillis())
            .apply()
    }

    /**
     * A never-written alive time reads as 0, which isRecentTimestamp rejects, so this is false
     * until the first connect or alive mark.
     */
    fun selfHostedRecentlyAlive(context: Context, maxAgeMs: Long): Boolean {
        val last = prefs(context).getLong("last_self_hosted_alive_ms", 0L)
        return isRecentTimestamp(last, System.currentTimeMillis(), maxAgeMs)
    }

    /**
     * Stores "SimpleName: message" cut to 240 characters in total. A null message leaves just
     * "SimpleName: ".
     */
    fun markSelfHostedError(context: Context, error: Throwable) {
        prefs(context).edit()
            .putLong("last_self_hosted_error_ms", System.currentTimeMillis())
            .putString("last_self_hosted_error", "${error.javaClass.simpleName}: ${error.message.orEmpty()}".take(240))
            .apply()
    }

    fun markWake(context: Context, transport: String) {
        prefs(context).edit()
            .putLong("last_wake_ms", System.currentTimeMillis())
            .putString("last_wake_transport", transport.take(40))
            .apply()
    }

    /**
     * Each call replaces the previous command's type and outcome, so only the most recent command
     * is visible.
     */
    fun markCommand(context: Context, type: String, ok: Boolean) {
        prefs(context).edit()
            .putLong("last_command_ms", System.currentTimeMillis())
            .putString("last_command_type", type.take(120))
            .putBoolean("last_command_ok", ok)
            .apply()
    }

    /**
     * Turns an exit reason code into a stable lowercase label for the JSON. Codes not listed map
     * to "reason_" plus the number, e.g. 99 becomes "reason_99", and below API 30 the label is
     * always "unavailable".
     */
    private fun reasonName(reason: Int): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) "unavailable" else when (reason) {
            ApplicationExitInfo.REASON_ANR -> "anr"
            ApplicationExitInfo.REASON_CRASH -> "crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
            ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
            ApplicationExitInfo.REASON_OTHER -> "other"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
            ApplicationExitInfo.REASON_SIGNALED -> "signaled"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
            ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
            ApplicationExitInfo.REASON_UNKNOWN -> "unknown"
            else -> "reason_$reason"
        }

    /**
     * Asks ActivityManager for up to 12 recorded exits of this package (pid 0 means any process).
     * Below API 30 the array stays empty, since the API does not exist there.
     */
    private fun historicalExitReasons(context: Context): JSONArray {
        val out = JSONArray()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return out
        // Any failure while querying or converting ends the loop early, and the entries built so
        // far are still returned.
        try {
            val manager = context.getSystemService(ActivityManager::class.java)
            val historical = manager.getHistoricalProcessExitReasons(context.packageName, 0, 12)
            for (exit in historical) {
                out.put(
                    JSONObject()
                        .put("timestamp_ms", exit.timestamp)
                        .put("reason", exit.reason)
                        .put("reason_name", reasonName(exit.reason))
                        .put("status", exit.status)
                        .put("importance", exit.importance)
                        .put("process_name", exit.processName ?: "")
                        .put("description", exit.description.orEmpty().take(500))
                        .put("pss_kb", exit.pss)
                        .put("rss_kb", exit.rss)
                )
            }
        } catch (_: Throwable) {
            // Exit history is best-effort; return whatever was collected.
        }
        return out
    }

    /**
     * Builds a new object on every call. Stored fields come from preferences, while
     * historical_exit_reasons is queried from the system each time.
     */
    @Throws(JSONException::class)
    fun json(context: Context): JSONObject {
        val p = prefs(context)
        return JSONObject()
            .put("diagnostics_schema", 2)
            .put("process_start_ms", p.getLong("process_start_ms", 0L))
            .put("last_uncaught_exception_ms", p.getLong("last_uncaught_exception_ms", 0L))
            .put("last_uncaught_exception_class", p.getString("last_uncaught_exception_class", "") ?: "")
            .put("last_uncaught_exception_thread", p.getString("last_uncaught_exception_thread", "") ?: "")
            .put("last_uncaught_exception_stack", p.getString("last_uncaught_exception_stack", "") ?: "")
            .put("historical_exit_reasons", historicalExitReasons(context))
            .put("last_server_sync_ms", p.getLong("last_server_sync_ms", 0L))
            .put("last_server_transport_error_ms", p.getLong("last_server_transport_error_ms", 0L))
            .put("last_server_transport_error_class", p.getString("last_server_transport_error_class", "") ?: "")
            .put("last_self_hosted_connected_ms", p.getLong("last_self_hosted_connected_ms", 0L))
            .put("last_self_hosted_alive_ms", p.getLong("last_self_hosted_alive_ms", 0L))
            .put("last_self_hosted_start_attempt_ms", p.getLong("last_self_hosted_start_attempt_ms", 0L))
            .put("last_self_hosted_start_ok", p.getBoolean("last_self_hosted_start_ok", false))
            .put("last_self_hosted_failure_ms", p.getLong("last_self_hosted_failure_ms", 0L))
            .put("last_self_hosted_failure", p.getString("last_self_hosted_failure", "") ?: "")
            .put("last_self_hosted_error_ms", p.getLong("last_self_hosted_error_ms", 0L))
            .put("last_self_hosted_error", p.getString("last_self_hosted_error", "") ?: "")
            .put("last_wake_ms", p.getLong("last_wake_ms", 0L))
            .put("last_wake_transport", p.getString("last_wake_transport", "") ?: "")
            .put("last_command_ms", p.getLong("last_command_ms", 0L))
            .put("last_command_type", p.getString("last_command_type", "") ?: "")
            .put("last_command_ok", p.getBoolean("last_command_ok", false))
    }

    /**
     * True only when a timestamp was recorded (above 0), the max age is not negative, the time is
     * not in the future, and its age is within maxAgeMs. For example, timestamp 1000 with max age
     * 500 is recent at now 1500 but not at 1501, and a timestamp later than now, as after a clock
     * change, is never recent.
     */
    internal fun isRecentTimestamp(timestampMs: Long, nowMs: Long, maxAgeMs: Long): Boolean =
        timestampMs > 0L && maxAgeMs >= 0L && nowMs >= timestampMs && nowMs - timestampMs <= maxAgeMs
}
