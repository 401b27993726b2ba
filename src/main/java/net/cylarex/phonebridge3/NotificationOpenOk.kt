package net.cylarex.phonebridge3

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import kotlin.coroutines.resume

suspend fun notificationOpenOk(context: Context, key: String): Boolean =
    suspendCancellableCoroutine { cont ->
    NotificationReceiver.RunCommand(context, object: NotificationReceiver.InstanceCallback {
        override fun onServiceStart(service: NotificationReceiver) {
            val sbn = service.activeNotifications?.firstOrNull { it.key == key }
            val ok = runCatching {
                // Yields false when no active notification has this key, when it has no
                // contentIntent, or when send throws.
                val intent = sbn?.notification?.contentIntent
                intent?.send()
                intent != null
            }.getOrElse { false }
            // Resumes only while the caller is still waiting.
            if (cont.isActive) cont.resume(ok)
        }
    })
}
