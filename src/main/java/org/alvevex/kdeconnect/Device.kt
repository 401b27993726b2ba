package org.alvevex.kdeconnect

import net.cylarex.phonebridge3.SyncCapabilityPrefs

class Device(
    val deviceId: String,
    val name: String,
    val isPaired: Boolean,
    val isReachable: Boolean,
    /** Null when the link does not name its protocol; the device lists then show a generic label. */
    val connectivityProtocolLabel: String? = null,
) {
    /** Local plugin keys this device may run now, as the LAN capability switches and wake allow. */
    var loadedPlugins: Set<String> = emptySet()
        private set

    fun reloadPluginsFromSettings() {
        val context = KdeConnect.getInstance()
        loadedPlugins = SyncCapabilityPrefs.capabilities.mapNotNull { it.localPluginKey }
            .filter { SyncCapabilityPrefs.lanPluginAllowed(context, it) }
            .toSet()
    }
}
