package org.alvevex.kdeconnect.plugins.notifications

import android.app.Notification
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import net.cylarex.phonebridge3.VerificationCodeDetector
import net.cylarex.phonebridge3.VerificationCodeHelper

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

    /** With "Auto-copy verification codes" on, a code in a posted notification's title or text goes to the clipboard. */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!VerificationCodeHelper.enabled(this)) return
        val extras = sbn.notification.extras
        val code = VerificationCodeDetector.detect(listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(" ")) ?: return
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Verification code", code))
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
