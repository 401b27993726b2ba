package net.cylarex.phonebridge3

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import kotlin.coroutines.resume

suspend fun notificationDismissOk(context: Context, key: String): Boolean =
    suspendCancellableCoroutine { cont ->
    NotificationReceiver.RunCommand(context, object: NotificationReceiver.InstanceCallback {
        override fun onServiceStart(service: NotificationReceiver) {
            // A key no active notification has, and any Throwable, resolve to false (cancelling an
            // unknown key is silently ignored). The isActive checks skip resuming once the caller
            // has cancelled.
            try { val found = service.activeNotifications?.any { it.key == key } == true; if (found) service.cancelNotification(key); if (cont.isActive) cont.resume(found) } catch (e: Throwable) { if (cont.isActive) cont.resume(false) }
        }
    })
}
