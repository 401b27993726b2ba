package net.cylarex.phonebridge3

import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver

/**
 * Suspends until the receiver service calls back, then yields true only if a reply intent was
 * sent. A missing notification, no action with remote inputs, or a failing send all yield false.
 */
suspend fun notificationReplyOk(ctx: Context, key: String, message: String): Boolean = suspendCancellableCoroutine { cont ->
    NotificationReceiver.RunCommand(ctx, object : NotificationReceiver.InstanceCallback {
        override fun onServiceStart(service: NotificationReceiver) {
            val notif = service.activeNotifications?.firstOrNull { it.key == key }
            val action = try {
                notif?.notification?.actions?.firstOrNull { a -> a.remoteInputs?.isNotEmpty() == true }
            } catch (_: Throwable) { null }
            var ok = false
            try {
                if (action != null) {
                    val intent = Intent()
                    val bundle = Bundle()
                    // Every remote input of the chosen action gets the same message under its own
                    // result key.
                    for (input in action.remoteInputs ?: emptyArray()) {
                        bundle.putCharSequence(input.resultKey, message)
                    }
                    RemoteInput.addResultsToIntent(action.remoteInputs, intent, bundle)
                    action.actionIntent.send(ctx, 0, intent)
                    ok = true
                }
            } catch (_: Throwable) {}
            // Skips resuming when the caller was already cancelled.
            if (cont.isActive) cont.resume(ok)
        }
    })
}
