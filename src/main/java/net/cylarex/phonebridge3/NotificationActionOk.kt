package net.cylarex.phonebridge3

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import kotlin.coroutines.resume

/**
 * Suspends until the notification service calls onServiceStart.
 */
suspend fun notificationActionOk(context: Context, index: Int, key: String, title: String): Boolean =
    suspendCancellableCoroutine { cont ->
    NotificationReceiver.RunCommand(context, object: NotificationReceiver.InstanceCallback {
        override fun onServiceStart(service: NotificationReceiver) {
            val sbn = service.activeNotifications?.firstOrNull { it.key == key }
            // Any exception, including a failed send, resolves to false rather than propagating.
            val ok = runCatching {
                val actions = sbn?.notification?.actions
                // Prefer the action at the given index, otherwise match by title
                val action = when {
                    // An index that is in range wins. A negative or out-of-range index falls back
                    // to the first action whose title matches.
                    index >= 0 && actions != null && index < actions.size -> actions[index]
                    else -> actions?.firstOrNull { it.title?.toString() == title }
                }
                if (action != null) {
                    action.actionIntent.send()
                    true
                } else false
            }.getOrElse { false }
            if (cont.isActive) cont.resume(ok)
        }
    })
}
