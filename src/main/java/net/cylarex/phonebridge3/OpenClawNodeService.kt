/*
 * Keeps one OpenClawNodeClient running per enabled profile inside a foreground service, with all
 * clients sharing the service's IO coroutine scope. Callers use reconcile or retry, which start
 * the service with a reload or retry action. onStartCommand then either rebuilds the client map
 * from OpenClawNodePrefs or asks one client to retry, and it shuts the service down once no
 * profile is enabled. Each client's callback rebuilds the notification text from the stored
 * statuses and broadcasts ACTION_STATUS_CHANGED to this app. onDestroy stops every client before
 * cancelling the shared scope.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class OpenClawNodeService : Service() {
    /**
     * SupervisorJob keeps a failed coroutine in one client from cancelling the coroutines of the
     * other clients in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by profile id, so each profile has at most one live client.
     */
    private val clients = linkedMapOf<String, OpenClawNodeClient>()

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RETRY -> {
                // A missing extra becomes an empty id, which matches no client and so falls
                // through to a full reload.
                val profileId = intent.getStringExtra(EXTRA_PROFILE_ID).orEmpty()
                val client = clients[profileId]
                if (client != null) {
                    client.retryAfterApproval()
                } else {
                    // There is no running client for this id, for example after the process
                    // restarted, so every client is rebuilt from prefs.
                    reloadClients()
                }
            }
            else -> reloadClients()
        }
        // This is checked after either action, so a reload that finds nothing enabled also ends
        // the service, and START_NOT_STICKY keeps the system from restarting it.
        if (OpenClawNodePrefs.profiles(this).none { it.enabled }) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun reloadClients() {
        val enabled = OpenClawNodePrefs.profiles(this).filter { it.enabled }
        val ids = enabled.map { it.id }.toSet()
        // filterNot copies the keys first, so removing entries does not disturb the iteration;
        // this drops clients whose profile was disabled or deleted.
        clients.keys.filterNot { it in ids }.forEach { id ->
            clients.remove(id)?.stop()
        }
        enabled.forEach { profile ->
            clients.remove(profile.id)?.stop()
            clients[profile.id] = OpenClawNodeClient(this, profile, scope) { updateNotification() }.also { it.start() }
        }
        updateNotification()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(
                CHANNEL_ID,
                "OpenClaw native node",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Keeps PhoneBridge connected as a native OpenClaw node."
                setShowBadge(false)
            })
        }
        val profiles = OpenClawNodePrefs.profiles(this).filter { it.enabled }
        // The counts come from the stored status, not from the clients; for example, three enabled
        // profiles with two "connected" and none pairing show "2/3 connected".
        val connected = profiles.count { OpenClawNodePrefs.status(this, it.id).state == "connected" }
        val pairing = profiles.count { OpenClawNodePrefs.status(this, it.id).state == "pairing_required" }
        val content = when {
            profiles.isEmpty() -> "OpenClaw node disabled"
            // A profile that needs approval outranks every connected count.
            pairing > 0 -> "OpenClaw node · approval required"
            connected == profiles.size -> "OpenClaw node · connected ($connected)"
            connected > 0 -> "OpenClaw node · $connected/${profiles.size} connected"
            else -> "OpenClaw node · connecting"
        }
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, OpenClawIntegrationActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("PhoneBridge")
            .setContentText(content)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(open)
            .build()
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(Intent(ACTION_STATUS_CHANGED).setPackage(packageName))
    }

    override fun onDestroy() {
        clients.values.forEach { it.stop() }
        clients.clear()
        // The scope is cancelled only after each client's stop has run.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "phonebridge_openclaw_node"
        private const val NOTIFICATION_ID = 42073
        private const val ACTION_RELOAD = "com.example.phonebridge3.OPENCLAW_NODE_RELOAD"
        private const val ACTION_RETRY = "com.example.phonebridge3.OPENCLAW_NODE_RETRY"
        private const val EXTRA_PROFILE_ID = "profile_id"
        const val ACTION_STATUS_CHANGED = "com.example.phonebridge3.OPENCLAW_NODE_STATUS"

        /**
         * Starts the service only when some profile is enabled; otherwise it stops the service
         * directly rather than starting it just to shut it down.
         */
        fun reconcile(context: Context) {
            val app = context.applicationContext
            if (OpenClawNodePrefs.profiles(app).any { it.enabled }) {
                AndroidRuntimeCompat.startForegroundServiceSafely(
                    app,
                    Intent(app, OpenClawNodeService::class.java).setAction(ACTION_RELOAD),
                )
            } else {
                app.stopService(Intent(app, OpenClawNodeService::class.java))
            }
        }

        /**
         * Starts the service even if it is not running; an id with no live client leads to a full
         * reload in onStartCommand.
         */
        fun retry(context: Context, profileId: String) {
            val app = context.applicationContext
            AndroidRuntimeCompat.startForegroundServiceSafely(
                app,
                Intent(app, OpenClawNodeService::class.java)
                    .setAction(ACTION_RETRY)
                    .putExtra(EXTRA_PROFILE_ID, profileId),
            )
        }
    }
}
