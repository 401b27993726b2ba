/*
 * A Firebase Cloud Messaging service that passes each new token to PhoneBridgePush. It turns
 * "phonebridge_wake" data messages into scheduled wakes, but only while the FCM fallback transport
 * is enabled in TransportPrefs.
 */
package net.cylarex.phonebridge3

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Forwards new FCM tokens and schedules wakes from FCM messages when the FCM fallback is enabled. */
class PhoneBridgeMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is forwarded whether or not the FCM fallback is enabled, so the token stays
        // current if the fallback is turned on later.
        PhoneBridgePush.sendTokenAsync(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // When the fallback is off, messages are dropped here, before any wake is recorded or
        // scheduled.
        if (!TransportPrefs.fcmFallbackEnabled(applicationContext)) return
        if (message.data["action"] != "phonebridge_wake") return
        PhoneBridgeHealth.markWake(applicationContext, "fcm")
        // A missing or blank capability becomes null, meaning the wake names no specific
        // capability.
        val capability = message.data["capability"]?.takeIf { it.isNotBlank() }
        // High-priority FCM delivery is passed through as a flag so that the scheduled wake can be
        // treated as urgent.
        PhoneBridgePush.scheduleWake(applicationContext, capability, message.priority == RemoteMessage.PRIORITY_HIGH)
    }
}
