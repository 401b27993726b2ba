package net.cylarex.phonebridge3.serverlink

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import net.cylarex.phonebridge3.RelayPrefs
import org.alvevex.kdeconnect.Device

/**
 * Shows the active PhoneBridge server as a device beside the local ones. Pairing makes the server
 * trusted; RelayService starts the provider for its session, so the server device is connected
 * while the session runs and lost when it ends.
 */
class ServerVirtualLinkProvider(context: Context) {
    interface ConnectionReceiver {
        fun onConnectionReceived(device: Device)
        fun onConnectionLost(deviceId: String)
    }

    private val context = context.applicationContext
    private val receivers = CopyOnWriteArrayList<ConnectionReceiver>()
    private var connectedId: String? = null

    fun addConnectionReceiver(receiver: ConnectionReceiver) {
        receivers.addIfAbsent(receiver)
    }

    fun removeConnectionReceiver(receiver: ConnectionReceiver) {
        receivers.remove(receiver)
    }

    /** Reports the active server as connected when pairing made it trusted; otherwise reports nothing. */
    fun onStart() {
        val profile = RelayPrefs.activeProfile(context) ?: return
        if (profile.base !in trustedBases(context)) return
        val device = Device(DEVICE_PREFIX + profile.id, profile.name, isPaired = true, isReachable = true, connectivityProtocolLabel = "PhoneBridge Server")
        connectedId = device.deviceId
        receivers.forEach { it.onConnectionReceived(device) }
    }

    fun onStop() {
        val id = connectedId ?: return
        connectedId = null
        receivers.forEach { it.onConnectionLost(id) }
    }

    companion object {
        private const val PREFS = "phonebridge_server_link"
        private const val KEY_TRUSTED = "trusted_bases"

        /** SyncCapabilityPrefs and DevicesFragment skip ids with this prefix as not local. */
        private const val DEVICE_PREFIX = "pbserver_"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun trustedBases(context: Context): Set<String> =
            prefs(context).getStringSet(KEY_TRUSTED, emptySet()).orEmpty()

        /** Trusts the active server, as pairing does once it is saved. */
        fun ensureTrustedDevice(context: Context) {
            val base = RelayPrefs.activeProfile(context)?.base ?: return
            prefs(context).edit().putStringSet(KEY_TRUSTED, trustedBases(context) + base).apply()
        }

        fun removeTrustedDevice(context: Context, base: String) {
            prefs(context).edit().putStringSet(KEY_TRUSTED, trustedBases(context) - base).apply()
        }
    }
}
