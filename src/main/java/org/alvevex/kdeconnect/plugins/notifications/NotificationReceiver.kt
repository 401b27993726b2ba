package org.alvevex.kdeconnect.plugins.notifications

import android.content.Context
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat

class NotificationReceiver : NotificationListenerService() {
    fun interface InstanceCallback {
        fun onServiceStart(service: NotificationReceiver)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        val waiting = synchronized(lock) {
            instance = this
            pending.toList().also { pending.clear() }
        }
        waiting.forEach { it.onServiceStart(this) }
    }

    override fun onListenerDisconnected() {
        synchronized(lock) { if (instance === this) instance = null }
        super.onListenerDisconnected()
    }

    companion object {
        private val lock = Any()
        private var instance: NotificationReceiver? = null
        private val pending = mutableListOf<InstanceCallback>()

        /** Runs the callback with the connected listener now, or holds it until the system connects one. */
        @JvmStatic
        fun RunCommand(context: Context, callback: InstanceCallback) {
            val service = synchronized(lock) { instance.also { if (it == null) pending += callback } }
            service?.let { callback.onServiceStart(it) }
        }

        /** Whether the user granted this app notification access in the system settings. */
        @JvmStatic
        fun hasReadNotificationsPermission(context: Context): Boolean =
            context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
    }
}
