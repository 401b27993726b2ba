/*
 * Keeps the on/off flags for the local transport, the server transport and the two push wake paths
 * in one private SharedPreferences file, and brings running services in line after each change.
 * Each setter writes its flag with apply() first and then calls reconcile steps that read the
 * flags back. apply() updates the in-memory preferences at once, so those steps see the new value.
 * reconcileLocalTransport and reconcileServerTransport start or stop the background and relay
 * services from these flags, the pairing state and the per-capability "always" settings.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import org.alvevex.kdeconnect.BackgroundService

object TransportPrefs {
    private const val PREFS = "phonebridge_transports"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)


    fun localEnabled(context: Context): Boolean =
        preferences(context).getBoolean("local_enabled", true)

    /**
     * With no stored value, the server transport defaults to whether the relay is paired, so
     * pairing alone counts as on until the user sets the switch.
     */
    fun serverEnabled(context: Context): Boolean =
        preferences(context).getBoolean("server_enabled", RelayPrefs.paired(context))


    fun selfHostedPushEnabled(context: Context): Boolean =
        preferences(context).getBoolean("self_hosted_push_enabled", true)

    fun fcmFallbackEnabled(context: Context): Boolean =
        preferences(context).getBoolean("fcm_fallback_enabled", false)

    fun setLocalEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean("local_enabled", enabled).apply()
        // The LAN wake is ended before reconciling, so reconcileLocalTransport no longer sees an
        // active wake and stops the service unless some capability is marked always.
        if (!enabled) LanWakeController.endWake(context.applicationContext)
        reconcileLocalTransport(context.applicationContext)
    }

    fun setServerEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean("server_enabled", enabled).apply()
        if (!enabled) {
            context.applicationContext.stopService(Intent(context, RelayService::class.java))
        } else if (RelayPrefs.paired(context) && fcmFallbackEnabled(context)) {
            PhoneBridgePush.initializeStored(context.applicationContext)
            PhoneBridgePush.refreshConfigAsync(context.applicationContext)
        }
        SelfHostedPushService.reconcile(context.applicationContext)
        RelayScheduler.reconcile(context.applicationContext)
        reconcileServerTransport(context.applicationContext)
        MessageReadWatcher.reconcile(context.applicationContext)
    }

    fun setSelfHostedPushEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean("self_hosted_push_enabled", enabled).apply()
        SelfHostedPushService.reconcile(context.applicationContext)
        RelayScheduler.reconcile(context.applicationContext)
    }

    fun setFcmFallbackEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean("fcm_fallback_enabled", enabled).apply()
        // Enabling while unpaired or with the server off only stores the flag.
        // setServerEnabled(true) later initializes push once both conditions hold.
        if (enabled && RelayPrefs.paired(context) && serverEnabled(context)) {
            PhoneBridgePush.initializeStored(context.applicationContext)
            PhoneBridgePush.refreshConfigAsync(context.applicationContext)
        } else if (!enabled) {
            PhoneBridgePush.disable(context.applicationContext)
        }
    }

    fun reconcileLocalTransport(context: Context) {
        val app = context.applicationContext
        if (!localEnabled(app)) {
            app.stopService(Intent(app, BackgroundService::class.java))
            return
        }
        // Even when LAN is enabled, the service runs only while some capability wants LAN always
        // or a temporary wake is active. A failing start is swallowed by runCatching.
        if (SyncCapabilityPrefs.anyLanAlways(app) || LanWakeController.isWakeActive(app)) {
            runCatching { BackgroundService.Start(app) }
        } else {
            app.stopService(Intent(app, BackgroundService::class.java))
        }
    }

    fun reconcileServerTransport(context: Context) {
        val app = context.applicationContext
        if (serverEnabled(app) && RelayPrefs.paired(app)) {
            // Paired and enabled is not enough: the relay runs persistently only when at least one
            // capability is marked server-always. Otherwise it is stopped, leaving wake-ups to
            // push or scheduling.
            if (SyncCapabilityPrefs.anyServerAlways(app)) {
                RelayService.startPersistent(app)
            } else {
                app.stopService(Intent(app, RelayService::class.java))
            }
        } else {
            app.stopService(Intent(app, RelayService::class.java))
        }
    }
}
