/*
 * Sets up Firebase Cloud Messaging from server-supplied options, reports the device's push token
 * to the relay server, schedules a WorkManager wake job, and decides the outcome of one wake pass.
 * refreshConfigAsync fetches the Firebase options, saves them in private preferences and passes
 * them to initialize. initialize starts Firebase only when no default app exists, then sends the
 * current token through sendTokenAsync. initializeStored replays the saved options without a
 * network call. Each background call launches on its own IO coroutine scope, and network failures
 * are logged or dropped rather than thrown to the caller.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** FCM setup, token registration and server wake scheduling. */
object PhoneBridgePush {
    private const val TAG = "PhoneBridgePush"
    private const val PREFS = "phonebridge_fcm"
    private const val KEY_API = "api_key"
    private const val KEY_APP = "application_id"
    private const val KEY_PROJECT = "project_id"
    private const val KEY_SENDER = "gcm_sender_id"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * FCM work needs all three: pairing, the server transport and the FCM fallback setting; if any
     * is off, the token and config calls return without doing anything.
     */
    private fun fcmApplicable(context: Context) = RelayPrefs.paired(context) && TransportPrefs.serverEnabled(context) && TransportPrefs.fcmFallbackEnabled(context)

    /**
     * Missing keys read as empty strings, so before the first successful refresh initialize sees
     * blanks and returns early.
     */
    fun initializeStored(context: Context) { if (!fcmApplicable(context)) return; val p = prefs(context); initialize(context, p.getString(KEY_API,"").orEmpty(), p.getString(KEY_APP,"").orEmpty(), p.getString(KEY_PROJECT,"").orEmpty(), p.getString(KEY_SENDER,"").orEmpty()) }

    fun refreshConfigAsync(context: Context) {
        if (!fcmApplicable(context)) return
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val id = RelayPrefs.deviceId(context)
                val json = RelayHttp.get(context, "/api/device/${id}/fcm-config", readTimeoutMs = 15_000)
                // A response without a config object, or one where enabled is absent or false,
                // leaves the stored options untouched.
                val config = json.optJSONObject("config") ?: return@launch
                if (!json.optBoolean("enabled", false)) return@launch
                val api = config.optString("api_key"); val app = config.optString("application_id"); val project = config.optString("project_id"); val sender = config.optString("gcm_sender_id")
                if (listOf(api, app, project, sender).any(String::isBlank)) return@launch
                // Options are saved before initialize so a later initializeStored can reuse them
                // after a restart.
                prefs(context).edit().putString(KEY_API,api).putString(KEY_APP,app).putString(KEY_PROJECT,project).putString(KEY_SENDER,sender).apply()
                initialize(context, api, app, project, sender)
            } catch (t: Throwable) { Log.i(TAG, "FCM config unavailable: ${t.message ?: t.javaClass.simpleName}") }
        }
    }

    internal fun initialize(context: Context, apiKey: String, applicationId: String, projectId: String, gcmSenderId: String) {
        if (listOf(apiKey, applicationId, projectId, gcmSenderId).any(String::isBlank)) return
        // If a default FirebaseApp already exists it is kept as is, so newly fetched options do
        // not take effect in this process.
        val app = runCatching { FirebaseApp.getInstance() }.getOrNull()
        if (app == null) {
            FirebaseApp.initializeApp(context.applicationContext, FirebaseOptions.Builder().setApiKey(apiKey).setApplicationId(applicationId).setProjectId(projectId).setGcmSenderId(gcmSenderId).build())
        }
        val messaging = FirebaseMessaging.getInstance()
        messaging.isAutoInitEnabled = true
        // A failed or blank token is dropped silently; a valid one is posted with the application
        // context.
        messaging.token.addOnCompleteListener { task -> val token = if (task.isSuccessful) task.result else null; if (!token.isNullOrBlank()) sendTokenAsync(context.applicationContext, token) }
    }

    fun sendTokenAsync(context: Context, token: String) {
        if (!fcmApplicable(context) || token.isBlank()) return
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { RelayHttp.post(context, "/api/device/${RelayPrefs.deviceId(context)}/fcm-token", org.json.JSONObject().put("token", token), readTimeoutMs = 15_000) } }
    }

    fun disable(context: Context) {
        // Clearing posts an empty token and needs only pairing, not the FCM settings, so the
        // server is told even after FCM was switched off.
        if (RelayPrefs.paired(context)) CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { RelayHttp.post(context, "/api/device/${RelayPrefs.deviceId(context)}/fcm-token", org.json.JSONObject().put("token", ""), readTimeoutMs = 10_000) }
        }
        runCatching { FirebaseMessaging.getInstance().isAutoInitEnabled = false }
    }

    fun scheduleWake(context: Context, capability: String? = null, urgent: Boolean = true) {
        val appContext = context.applicationContext
        if (!RelayPrefs.paired(appContext) || !TransportPrefs.serverEnabled(appContext)) return
        // A null capability skips the per-capability check; the worker then receives an empty
        // string.
        if (capability != null && !SyncCapabilityPrefs.serverEnabled(appContext, capability)) return
        val data = Data.Builder().putString(PhoneBridgeWakeWorker.KEY_CAPABILITY, capability.orEmpty()).build()
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // With urgent set, the job asks for expedited execution and runs as ordinary work once the
        // expedited quota is used up.
        val request = OneTimeWorkRequestBuilder<PhoneBridgeWakeWorker>().setConstraints(constraints).setInputData(data).also { builder ->
            if (urgent) builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }.build()
        // One unique name with REPLACE means a newer request replaces a pending one, so at most
        // one wake job stays queued.
        WorkManager.getInstance(appContext).enqueueUniqueWork("phonebridge-server-fcm-wake", ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * True only when all four options are stored and non-blank.
     */
    fun configured(context: Context): Boolean { val p = prefs(context); return listOf(KEY_API,KEY_APP,KEY_PROJECT,KEY_SENDER).all { !p.getString(it,"").isNullOrBlank() } }
}

/** Outcome of one wake pass; only RETRY asks WorkManager to run the pass again. */
enum class WakePassResult { SKIPPED_HEALTHY, COMPLETED, RETRY }

suspend fun performPhoneBridgeWakePass(
    recoveryWatchdog: Boolean,
    selfHostedPushEnabled: Boolean,
    selfHostedRecentlyAlive: Boolean,
    timeoutMs: Long,
    reconcilePush: () -> Unit,
    pullCommands: suspend () -> Unit,
): WakePassResult {
    // The pass is skipped only when the recovery watchdog triggered it and self-hosted push is
    // both enabled and recently alive.
    if (recoveryWatchdog && selfHostedPushEnabled && selfHostedRecentlyAlive) {
        return WakePassResult.SKIPPED_HEALTHY
    }
    return try {
        withTimeout(timeoutMs) {
            if (selfHostedPushEnabled) reconcilePush()
            pullCommands()
        }
        WakePassResult.COMPLETED
    } catch (timeout: TimeoutCancellationException) {
        WakePassResult.RETRY
    } catch (exception: CancellationException) {
        // Real coroutine cancellation is rethrown so the caller stops; any other exception type
        // besides IOException also propagates.
        throw exception
    } catch (ioException: IOException) {
        WakePassResult.RETRY
    }
}

/**
 * All three conditions must hold; for example, an enabled push with a dropped stream counts as
 * unhealthy.
 */
fun healthySelfHostedPush(
    selfHostedPushEnabled: Boolean,
    streamConnected: Boolean,
    recentlyAlive: Boolean,
): Boolean = selfHostedPushEnabled && streamConnected && recentlyAlive
