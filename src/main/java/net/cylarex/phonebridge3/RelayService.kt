/*
 * Runs a foreground service that keeps a server virtual link provider registered for its whole
 * lifetime and drives one coroutine session at a time. Each session runs an initial server sync.
 * Then, only if a persistent start was requested and some server capability is still Always, it
 * loops over long-poll command fetches. The companion starters and onStartCommand both check
 * server enablement and pairing. The session's finally block stops the service, and onDestroy
 * tears down the provider and cancels the scope.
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
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.cylarex.phonebridge3.serverlink.ServerVirtualLinkProvider
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.ui.MainActivity

/** Foreground service for one-shot server sync sessions and, when a server capability is set to
 *  Always and persistence was requested, a persistent command-polling session.
 */
class RelayService : Service() {
    /**
     * Lives as long as the service; the SupervisorJob stops a failed child from cancelling the
     * scope, and onDestroy cancels it, ending any running session.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Written by onStartCommand on the main thread and read by the loop on an IO thread; once true
     * it is never reset for this instance.
     */
    @Volatile
    private var persistentRequested: Boolean = false
    private var serverLinkProvider: ServerVirtualLinkProvider? = null

    override fun onCreate() {
        super.onCreate()
        // Runs before any check in onStartCommand, so foreground status is already in place even
        // when onStartCommand immediately finishes.
        startForeground(NOTIFICATION_ID, foregroundNotification("PhoneBridge Server session"))
        val provider = ServerVirtualLinkProvider(this)
        // The same shared listener is removed in onDestroy.
        provider.addConnectionReceiver(KdeConnect.getInstance().getConnectionListener())
        provider.onStart()
        serverLinkProvider = provider
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Rechecked because settings can change between the companion call and delivery of the
        // start.
        if (!TransportPrefs.serverEnabled(this) || !RelayPrefs.paired(this)) {
            finish()
            return START_NOT_STICKY
        }
        // A missing or false extra never clears an earlier request, so a one-shot start arriving
        // during a persistent session leaves it persistent.
        if (intent?.getBooleanExtra(EXTRA_PERSISTENT, false) == true) persistentRequested = true
        // Only one session runs; a start during an active session can at most upgrade it to
        // persistent.
        if (job?.isActive != true) {
            job = scope.launch { runSession() }
        }
        return START_NOT_STICKY
    }

    private suspend fun runSession() {
        try {
            updateNotification("Server sync · one-shot")
            // An IOException here is recorded and followed by a 2-second backoff before the loop;
            // any other exception skips the loop, and finally still stops the service.
            performInitialServerSyncSafely(
                perform = { ServerSync.perform(this) },
                onTransportError = { PhoneBridgeHealth.markServerTransportError(this, it) },
            )
            // Conditions are rechecked after each fetch, so turning the server off or dropping
            // Always ends the session once the current fetch of up to 45 seconds returns.
            while (scope.coroutineContext[Job]?.isActive == true && persistentRequested && TransportPrefs.serverEnabled(this) && SyncCapabilityPrefs.anyServerAlways(this)) {
                try {
                    updateNotification("Server · Always connected capability active")
                    RelayCommandRunner.fetchOnce(this, pollTimeoutSec = 45)
                } catch (e: CancellationException) {
                    // Rethrown so cancellation ends the loop instead of being caught below and
                    // retried.
                    throw e
                } catch (error: Throwable) {
                    // Waits 2 seconds after any failure so a failing server is not polled in a
                    // tight loop.
                    delay(2_000)
                }
            }
        } finally {
            finish()
        }
    }

    private fun finish() {
        // Also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun foregroundNotification(text: String): Notification {
        val mgr = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(NotificationChannel(CHANNEL_ID, "PhoneBridge server session", NotificationManager.IMPORTANCE_LOW))
        }
        // Request code 0 plus FLAG_UPDATE_CURRENT means each rebuild reuses the same pending
        // intent.
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).putExtra("phonebridge_open_server", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("PhoneBridge")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(pending)
            .build()
    }

    private fun updateNotification(text: String) {
        // Reposting under the foreground notification's ID replaces its text in place.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, foregroundNotification(text))
    }

    override fun onDestroy() {
        serverLinkProvider?.let {
            it.onStop()
            it.removeConnectionReceiver(KdeConnect.getInstance().getConnectionListener())
        }
        serverLinkProvider = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "phonebridge_server_session"
        private const val NOTIFICATION_ID = 42070
        private const val EXTRA_PERSISTENT = "phonebridge_persistent"

        fun syncNow(context: Context) {
            if (!TransportPrefs.serverEnabled(context) || !RelayPrefs.paired(context)) return
            ContextCompat.startForegroundService(context.applicationContext, Intent(context, RelayService::class.java).putExtra(EXTRA_PERSISTENT, false))
        }

        fun startPersistent(context: Context) {
            // Also requires an Always capability, matching the loop condition.
            if (!TransportPrefs.serverEnabled(context) || !RelayPrefs.paired(context) || !SyncCapabilityPrefs.anyServerAlways(context)) return
            ContextCompat.startForegroundService(context.applicationContext, Intent(context, RelayService::class.java).putExtra(EXTRA_PERSISTENT, true))
        }

        /**
         * Both aliases only start a one-shot sync.
         */
        fun startInteractive(context: Context, leaseMs: Long = 0L) = syncNow(context)
        fun start(context: Context) = syncNow(context)
    }
}
