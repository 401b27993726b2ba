/*
 * Keeps a foreground service holding a long-lived HTTP connection to the relay's push stream,
 * reading newline-delimited JSON frames and acting on wake and ready frames. onStartCommand starts
 * a single reconnect loop on an IO scope that calls streamOnce until the enabled check fails, then
 * stops the service. Wake syncs and SMS reconciliation run as separate coroutines that share one
 * mutex, so those two kinds of work never run at the same time. The companion's reconcile starts
 * or stops the service from settings, and a volatile flag reports whether a stream is open.
 */
package net.cylarex.phonebridge3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject
import org.alvevex.kdeconnect.ui.MainActivity

class SelfHostedPushService : Service() {
    /**
     * SupervisorJob keeps a failing child, such as a wake sync, from cancelling the stream loop or
     * its siblings; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val wakeMutex = Mutex()
    /**
     * Holds the one reconnect loop; onStartCommand launches a new loop only when this is null or
     * finished.
     */
    private var streamJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // Promotes the service before any other work, so the notification exists even when
        // onStartCommand stops the service at once.
        startForeground(NOTIFICATION_ID, notification("Self-hosted push · connecting"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With settings off, the service stops and START_NOT_STICKY keeps the system from
        // restarting it.
        if (!enabled(this)) {
            stopNow()
            return START_NOT_STICKY
        }

        if (streamJob?.isActive != true) {
            streamJob = scope.launch {
                var attempt = 0
                // After onDestroy cancels the scope its job is inactive, so the loop ends even
                // between failures.
                while (scope.coroutineContext[Job]?.isActive == true && enabled(this@SelfHostedPushService)) {
                    // Reconnect delay doubles after each consecutive failure, capped at 15 seconds.
                    val backoffMs = if (attempt == 0) 1_000L else (1_000L * (1L shl attempt)).coerceAtMost(15_000L)
                    try {
                        streamOnce()
                        // A normal return, such as the server closing the stream, resets the
                        // backoff; the first wait still applies so a stream that ends at once, or
                        // a missing device id or token, does not spin.
                        attempt = 0
                        delay(1_000L)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        Log.w(TAG, "Self-hosted push stream failed; reconnecting", error)
                        PhoneBridgeHealth.markSelfHostedError(applicationContext, error)
                        updateNotification("Self-hosted push · reconnecting")
                        // Capping at 4 bounds the shift; consecutive failures wait 1, 2, 4, 8,
                        // then 16 clipped to 15 seconds.
                        attempt = (attempt + 1).coerceAtMost(4)
                        delay(backoffMs)
                    }
                }
                // Reached only when the settings turn off; on cancellation delay throws instead.
                stopNow()
            }
        }
        return START_STICKY
    }

    private fun streamOnce() {
        val deviceId = RelayPrefs.deviceId(this)
        val token = RelayPrefs.token(this)
        // Returns normally without a device id or token, so the loop waits one second and checks
        // again.
        if (deviceId.isBlank() || token.isBlank()) return

        val base = RelayPrefs.base(this).trimEnd('/')
        val endpoint = URL("$base/api/device/$deviceId/push-stream")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            // A silent stream longer than 65 seconds throws a read timeout, which the loop counts
            // as a failure and reconnects.
            readTimeout = 65_000
            setRequestProperty("Accept", "application/x-ndjson")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "PhoneBridge/1.0.37")
            useCaches = false
        }

        try {
            // Reading responseCode sends the request; any non-2xx code becomes a failure that
            // drives the backoff.
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IllegalStateException("Push stream HTTP $responseCode")
            }
            // Set only after a 2xx reply and cleared in finally, so it is true only while the body
            // is being read.
            streamConnected = true
            updateNotification("Self-hosted push · connected")
            PhoneBridgeHealth.markSelfHostedConnected(applicationContext)
            connection.inputStream.bufferedReader().use { reader ->
                // The blocking read ignores cancellation, so each line checks whether the service
                // was destroyed meanwhile.
                reader.lineSequence().takeWhile { enabled(this) && scope.coroutineContext[Job]?.isActive == true }.forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) return@forEach
                    // Malformed lines are skipped rather than ending the stream.
                    val frame = runCatching { JSONObject(trimmed) }.getOrNull() ?: return@forEach
                    val type = frame.optString("type")
                    if (SelfHostedPushFramePolicy.marksAlive(type)) {
                        PhoneBridgeHealth.markSelfHostedAlive(applicationContext)
                    }
                    when (type) {
                        "wake" -> {
                            PhoneBridgeHealth.markWake(applicationContext, "self_hosted")
                            // A blank capability becomes null for both the sync and its fallback.
                            val capability = frame.optString("capability")
                                .takeIf { it.isNotBlank() }
                            // Runs apart from the reader so the next frames keep being read while
                            // the sync runs.
                            scope.launch {
                                try {
                                    wakeMutex.withLock { ServerSync.perform(applicationContext, capability) }
                                } catch (_: Throwable) {
                                    // Any failure of the direct sync hands the same capability to
                                    // PhoneBridgePush.scheduleWake instead.
                                    PhoneBridgePush.scheduleWake(applicationContext, capability, false)
                                }
                            }
                        }
                        "ready" -> reconcileSmsAfterReconnect()
                        "keepalive" -> Unit
                    }
                }
            }
        } finally {
            streamConnected = false
            connection.disconnect()
        }
    }

    private fun reconcileSmsAfterReconnect() {
        // Runs only when the server's sms capability is on.
        if (!SyncCapabilityPrefs.serverEnabled(applicationContext, "sms")) return
        scope.launch {
            try {
                // Shares the wake mutex so this pass never overlaps a wake sync; new messages sync
                // before read state.
                wakeMutex.withLock {
                    RelayMirror.syncNewSms(applicationContext)
                    RelayMirror.syncReadState(applicationContext)
                }
            } catch (error: Throwable) {
                Log.w(TAG, "SMS mirror safety reconciliation failed", error)
            }
        }
    }

    private fun notification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26; recreating an existing channel does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "PhoneBridge self-hosted push",
                    NotificationManager.IMPORTANCE_MIN
                ).apply {
                    description = "Maintains the low-power PhoneBridge server wake connection."
                    setShowBadge(false)
                }
            )
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .putExtra("phonebridge_open_server", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("PhoneBridge")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openIntent)
            .build()
    }

    private fun updateNotification(text: String) {
        // Posting under the foreground id replaces the current status notification in place.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(text))
    }

    private fun stopNow() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Cleared here too, since a blocking read may still be inside streamOnce when the scope is
        // cancelled.
        streamConnected = false
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "PhoneBridge/Push"
        private const val CHANNEL_ID = "phonebridge_self_hosted_push"
        private const val NOTIFICATION_ID = 42071

        /**
         * Written from IO threads and read through isStreamConnected from others, hence volatile.
         */
        @Volatile
        private var streamConnected = false

        fun isStreamConnected(): Boolean = streamConnected

        /**
         * All three settings must hold; if any is off, the loop ends and reconcile stops the
         * service.
         */
        private fun enabled(context: Context): Boolean =
            RelayPrefs.paired(context) &&
                TransportPrefs.serverEnabled(context) &&
                TransportPrefs.selfHostedPushEnabled(context)

        fun reconcile(context: Context) {
            val appContext = context.applicationContext
            if (enabled(appContext)) {
                val started = AndroidRuntimeCompat.startForegroundServiceSafely(
                    appContext,
                    Intent(appContext, SelfHostedPushService::class.java)
                )
                PhoneBridgeHealth.markSelfHostedStart(appContext, started)
                // If the service could not start, a wake is scheduled through PhoneBridgePush so
                // work still happens.
                if (!started) {
                    PhoneBridgePush.scheduleWake(appContext, null, false)
                }
            } else {
                // Stopping the service runs onDestroy, which cancels the stream loop and any
                // pending syncs.
                appContext.stopService(Intent(appContext, SelfHostedPushService::class.java))
            }
        }
    }
}
