/*
 * Stores per-capability sync toggles in a private shared-preferences file, with separate enabled
 * and "always" flags for the server transport and for LAN plugins. Readers combine the stored
 * values with defaults and with each capability's LAN and "always" support from the table. Writers
 * save the flags and then reconcile the affected transport; LAN changes also reload the local
 * plugins so they take effect. lanPluginAllowed gates each local plugin, and the two mapping
 * functions turn incoming command or packet types into capability keys for these lookups.
 */
package net.cylarex.phonebridge3

import android.content.Context
import org.alvevex.kdeconnect.KdeConnect

object SyncCapabilityPrefs {
    /**
     * Keys stored here are "server_<key>", "server_always_<key>", "lan_<key>" and
     * "lan_always_<key>", where key is a Capability.key.
     */
    private const val PREFS = "phonebridge_sync_capabilities"

    /**
     * One row of the capability table; key is what every pref getter and setter takes, and
     * localPluginKey links it to a local plugin name used by lanPluginAllowed.
     */
    data class Capability(
        val key: String,
        val label: String,
        val description: String,
        val localPluginKey: String? = null,
        val supportsAlways: Boolean = true
    ) {
        /**
         * Rows with a null localPluginKey (receiptocr, photos, email and the others after it) have
         * no LAN side, so lanEnabled and lanAlways are always false for them.
         */
        val supportsLan: Boolean get() = localPluginKey != null
    }

    val capabilities = listOf(
        Capability("sms", "SMS / MMS", "Messages and multi-SIM sending", "SMSPlugin"),
        Capability("contacts", "Contacts", "Contact list sync", "ContactsPlugin"),
        Capability("notifications", "Phone notifications", "Mirror phone notifications", "NotificationsPlugin"),
        Capability("receivenotifications", "Receive notifications", "Show remote notifications on the phone", "ReceiveNotificationsPlugin"),
        Capability("share", "Share", "Text, URL and file sharing", "SharePlugin"),
        Capability("sftp", "Files", "Browse and transfer phone files", "SftpPlugin"),
        Capability("clipboard", "Clipboard", "Clipboard sync", "ClipboardPlugin"),
        Capability("battery", "Battery", "Battery state", "BatteryPlugin"),
        Capability("connectivityreport", "Connectivity", "Network and cellular state", "ConnectivityReportPlugin"),
        Capability("telephony", "Phone calls", "Call state and controls", "TelephonyPlugin"),
        Capability("mpris", "Media control", "Control media on the computer", "MprisPlugin"),
        Capability("mprisreceiver", "Phone media", "Control media playing on the phone", "MprisReceiverPlugin"),
        Capability("mousepad", "Mouse / keyboard", "Use the phone as remote input", "MousePadPlugin"),
        Capability("mousereceiver", "Control phone", "Remote pointer control of the phone", "MouseReceiverPlugin"),
        Capability("remotekeyboard", "Remote keyboard", "Type into Android remotely", "RemoteKeyboardPlugin"),
        Capability("presenter", "Presenter", "Presentation controls", "PresenterPlugin"),
        Capability("runcommand", "Run commands", "Commands exposed by the paired host", "RunCommandPlugin"),
        Capability("findmyphone", "Find phone", "Ring the phone", "FindMyPhonePlugin"),
        Capability("findremotedevice", "Find remote device", "Identify or ring the paired host", "FindRemoteDevicePlugin"),
        Capability("ping", "Ping", "Ping between devices", "PingPlugin"),
        Capability("systemvolume", "Volume", "System volume controls", "SystemVolumePlugin"),
        Capability("digitizer", "Digitizer", "Stylus / digitizer events", "DigitizerPlugin"),
        Capability("inputdevicesreceiver", "Input receiver", "Receive remote input events", "InputDevicesReceiverPlugin"),
        Capability("receiptocr", "Receipt Sync", "Detect, OCR, queue and route receipts", null, false),
        Capability("photos", "Photos", "On-demand photo access", null, false),
        Capability("email", "Email", "Gmail/Yahoo/Outlook phone apps + Custom IMAP/SMTP", null, false),
        Capability("calendar", "Calendar", "Read and add phone calendar events", null, false),
        Capability("camera", "Camera info", "List phone cameras and capabilities", null, false),
        Capability("location", "Location", "On-demand phone location; off by default", null, false),
        Capability("motion", "Motion / steps", "On-demand pedometer sensor; off by default", null, false)
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A capability never touched counts as enabled on the server, except location and motion,
     * which are off by default; its "always" flag defaults to false.
     */
    fun serverEnabled(context: Context, key: String): Boolean = prefs(context).getBoolean("server_$key", key != "location" && key != "motion")
    /**
     * Keys missing from the table, or without LAN support, read as false whatever is stored;
     * otherwise LAN defaults to on.
     */
    fun lanEnabled(context: Context, key: String): Boolean {
        val capability = capabilities.firstOrNull { it.key == key } ?: return false
        if (!capability.supportsLan) return false
        return prefs(context).getBoolean("lan_$key", true)
    }

    /**
     * Requires the capability to be enabled, so a stored "always" flag has no effect while the
     * server toggle is off.
     */
    fun serverAlways(context: Context, key: String): Boolean =
        serverEnabled(context, key) && prefs(context).getBoolean("server_always_$key", false)

    fun lanAlways(context: Context, key: String): Boolean =
        lanEnabled(context, key) && prefs(context).getBoolean("lan_always_$key", false)

    /**
     * Rows with supportsAlways false are skipped even if an "always" flag was stored for them.
     */
    fun anyServerAlways(context: Context): Boolean =
        capabilities.any { it.supportsAlways && serverAlways(context, it.key) }

    fun anyLanAlways(context: Context): Boolean =
        capabilities.any { it.supportsLan && it.supportsAlways && lanAlways(context, it.key) }

    /**
     * No table check is made, so any key is written. Turning a capability off clears its "always"
     * flag in the same edit, so turning it on again later does not bring "always" back.
     */
    fun setServerEnabled(context: Context, key: String, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean("server_$key", enabled)
            .also { if (!enabled) it.putBoolean("server_always_$key", false) }
            .apply()
        TransportPrefs.reconcileServerTransport(context.applicationContext)
        // The sms toggle also drives the message-read watcher, which is reconciled after the
        // server transport.
        if (key == "sms") {
            MessageReadWatcher.reconcile(context.applicationContext)
        }
    }

    fun setLanEnabled(context: Context, key: String, enabled: Boolean) {
        // Keys without LAN support are ignored, so nothing is stored and no reload or reconcile
        // happens.
        if (capabilities.none { it.key == key && it.supportsLan }) return
        prefs(context).edit()
            .putBoolean("lan_$key", enabled)
            .also { if (!enabled) it.putBoolean("lan_always_$key", false) }
            .apply()
        // Plugins are reloaded before the local transport is reconciled, so the reload sees the
        // new flag.
        reloadLocalPlugins(context.applicationContext)
        TransportPrefs.reconcileLocalTransport(context.applicationContext)
    }

    /**
     * syncClipboardNow lets a caller turn clipboard "always" on without pushing the current
     * clipboard at once.
     */
    fun setServerAlways(context: Context, key: String, enabled: Boolean, syncClipboardNow: Boolean = true) {
        // Only capabilities that support "always" can change; others return without writing.
        capabilities.firstOrNull { it.key == key && it.supportsAlways } ?: return
        // Turning "always" on forces the capability on; turning it off keeps the current enabled
        // value, which is read before apply stores the new flag.
        prefs(context).edit()
            .putBoolean("server_$key", if (enabled) true else serverEnabled(context, key))
            .putBoolean("server_always_$key", enabled)
            .apply()
        TransportPrefs.reconcileServerTransport(context.applicationContext)
        if (key == "clipboard" && enabled && syncClipboardNow) {
            PhoneBridgeClipboardSync.syncCurrent(context.applicationContext)
        }
    }

    /**
     * Mirrors setServerAlways for the LAN flags, and also needs LAN support; like setLanEnabled it
     * reloads plugins and then reconciles the local transport.
     */
    fun setLanAlways(context: Context, key: String, enabled: Boolean) {
        capabilities.firstOrNull { it.key == key && it.supportsLan && it.supportsAlways } ?: return
        prefs(context).edit()
            .putBoolean("lan_$key", if (enabled) true else lanEnabled(context, key))
            .putBoolean("lan_always_$key", enabled)
            .apply()
        reloadLocalPlugins(context.applicationContext)
        TransportPrefs.reconcileLocalTransport(context.applicationContext)
    }

    /**
     * Plugin names not in the table are allowed only while a wake is active. For a listed plugin
     * the LAN toggle must be on, and then either a wake is active or its "always" flag is set; for
     * example, ClipboardPlugin with LAN on, "always" off and no active wake is refused.
     */
    fun lanPluginAllowed(context: Context, pluginKey: String): Boolean {
        val capability = capabilities.firstOrNull { it.localPluginKey == pluginKey } ?: return LanWakeController.isWakeActive(context)
        if (!lanEnabled(context, capability.key)) return false
        return LanWakeController.isWakeActive(context) || lanAlways(context, capability.key)
    }

    fun reloadLocalPlugins(context: Context) {
        // Any exception from the lookup or the reload is discarded, so setters that call this
        // still go on to reconcile the transport.
        runCatching {
            // Devices whose id starts with "pbserver_" are skipped; only the other devices reload
            // their plugins.
            KdeConnect.getInstance().devices.values.filter { !it.deviceId.startsWith("pbserver_") }
                .forEach { it.reloadPluginsFromSettings() }
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins; unknown types give null.
     * "screen." maps to mousereceiver, and "plugin.ping" has no trailing dot, so it also matches
     * "plugin.ping" itself.
     */
    fun commandCapability(type: String): String? = when {
        type.startsWith("screen.") -> "mousereceiver"
        type.startsWith("sms.") -> "sms"
        type.startsWith("calendar.") -> "calendar"
        type.startsWith("camera.") -> "camera"
        type.startsWith("location.") -> "location"
        type.startsWith("motion.") -> "motion"
        type.startsWith("email.") -> "email"
        type.startsWith("receipts.") -> "receiptocr"
        type == "file.download" -> "share"
        type.startsWith("fs.") -> "sftp"
        type == "system.notify" -> "receivenotifications"
        type == "notifications.list" || type == "notifications.actions" -> "notifications"
        type == "photos.latest" || type == "photo.get" -> "photos"
        type == "contacts.search" -> "contacts"
        type.startsWith("plugin.battery.") -> "battery"
        type.startsWith("plugin.clipboard.") -> "clipboard"
        type.startsWith("plugin.connectivity.") -> "connectivityreport"
        type.startsWith("plugin.contacts.") -> "contacts"
        type.startsWith("plugin.findmyphone.") -> "findmyphone"
        type.startsWith("plugin.notifications.") -> "notifications"
        type.startsWith("plugin.mprisreceiver.") -> "mprisreceiver"
        type.startsWith("plugin.ping") -> "ping"
        type.startsWith("plugin.receivenotifications.") -> "receivenotifications"
        type.startsWith("plugin.remotekeyboard.") -> "remotekeyboard"
        type.startsWith("plugin.mousereceiver.") -> "mousereceiver"
        type.startsWith("plugin.share.") -> "share"
        type.startsWith("plugin.systemvolume.") -> "systemvolume"
        type.startsWith("plugin.telephony.") -> "telephony"
        type.startsWith("plugin.sms.") -> "sms"
        type.startsWith("plugin.sftp.") -> "sftp"
        type.startsWith("plugin.receiptocr.") -> "receiptocr"
        else -> null
    }

    /**
     * Only the segment right after "kdeconnect." counts: "kdeconnect.sms.request" gives "sms", and
     * "kdeconnect.connectivity_report" (no further dot) keeps the whole rest and maps to
     * "connectivityreport". Types without the prefix, or with an unlisted segment, give null; the
     * singular "notification" maps to "notifications".
     */
    fun packetCapability(packetType: String): String? {
        if (!packetType.startsWith("kdeconnect.")) return null
        return when (packetType.removePrefix("kdeconnect.").substringBefore('.')) {
            "sftp" -> "sftp"
            "notification" -> "notifications"
            "telephony" -> "telephony"
            "contacts" -> "contacts"
            "sms" -> "sms"
            "mpris" -> "mpris"
            "share" -> "share"
            "clipboard" -> "clipboard"
            "presenter" -> "presenter"
            "battery" -> "battery"
            "connectivity_report" -> "connectivityreport"
            "runcommand" -> "runcommand"
            "ping" -> "ping"
            "findmyphone" -> "findmyphone"
            "systemvolume" -> "systemvolume"
            "mousepad" -> "mousepad"
            "remotekeyboard" -> "remotekeyboard"
            else -> null
        }
    }
}
