package net.cylarex.phonebridge3

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import kotlin.coroutines.resume

suspend fun notificationDismissOk(context: Context, key: String): Boolean =
    suspendCancellableCoroutine { cont ->
    NotificationReceiver.RunCommand(context, object: NotificationReceiver.InstanceCallback {
        override fun onServiceStart(service: NotificationReceiver) {
            // Any Throwable resolves to false. The isActive checks skip resuming once the caller
            // has cancelled.
            try { service.cancelNotification(key); if (cont.isActive) cont.resume(true) } catch (e: Throwable) { if (cont.isActive) cont.resume(false) }
        }
    })
}
