/*
 * The application object: at start it records itself as the instance, hooks the activity counter
 * and crash handler, then asks each background feature to start or stop by its own settings. It
 * also holds the shared device map that the server link's connection receiver fills and empties.
 */
package org.alvevex.kdeconnect

import android.app.Application
import java.util.concurrent.ConcurrentHashMap
import net.cylarex.phonebridge3.MessageReadWatcher
import net.cylarex.phonebridge3.OpenClawNodeService
import net.cylarex.phonebridge3.PhoneBridgeHealth
import net.cylarex.phonebridge3.ReceiptWatcher
import net.cylarex.phonebridge3.RelayScheduler
import net.cylarex.phonebridge3.SelfHostedPushService
import net.cylarex.phonebridge3.TransportPrefs
import net.cylarex.phonebridge3.serverlink.ServerVirtualLinkProvider
import org.alvevex.kdeconnect.helpers.LifecycleHelper

class KdeConnect : Application() {
    /** Known devices by id: local ones and, while a server session runs, the "pbserver_" one. */
    val devices: MutableMap<String, Device> = ConcurrentHashMap()

    /**
     * A received device replaces any entry under the same id; losing an id that is not in the map
     * changes nothing.
     */
    private val connectionListener = object : ServerVirtualLinkProvider.ConnectionReceiver {
        override fun onConnectionReceived(device: Device) {
            devices[device.deviceId] = device
        }

        override fun onConnectionLost(deviceId: String) {
            devices.remove(deviceId)
        }
    }

    fun getConnectionListener(): ServerVirtualLinkProvider.ConnectionReceiver = connectionListener

    override fun onCreate() {
        super.onCreate()
        // Set first, since getInstance reads a lateinit field and throws until this assignment has
        // run.
        instance = this
        registerActivityLifecycleCallbacks(LifecycleHelper)
        PhoneBridgeHealth.installCrashHandler(this)
        // Each reconciler reads its own switches, so only what the user turned on starts.
        TransportPrefs.reconcileServerTransport(this)
        TransportPrefs.reconcileLocalTransport(this)
        OpenClawNodeService.reconcile(this)
        ReceiptWatcher.reconcile(this)
        SelfHostedPushService.reconcile(this)
        RelayScheduler.reconcile(this)
        MessageReadWatcher.reconcile(this)
    }

    companion object {
        private lateinit var instance: KdeConnect

        @JvmStatic
        fun getInstance(): KdeConnect = instance
    }
}
