/*
 * Shows a Compose screen for this phone: model and permission status, buttons that open system
 * settings pages, and a list of paired local devices with a switch for the local transport.
 * onCreateView hosts DevicesScreen in a ComposeView, and SectionCard gives each section the same
 * card frame. DevicesScreen keeps four remembered values (device list, local switch, status JSON,
 * footer message) that are read once and reloaded only when a refresh or toggle button is pressed.
 * The device list comes from the KdeConnect singleton through devicesLocal. Opening a device or
 * the device list is handed to the host activity when it is a MainActivity.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import org.json.JSONObject
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.helpers.DeviceHelper
import org.alvevex.kdeconnect.ui.MainActivity
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme
import java.util.Locale

class DevicesFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            // The context captured before setContent is passed to PhoneBridgeTheme, so the theme
            // and the screen use the same fragment context.
            setContent { PhoneBridgeTheme(context) { DevicesScreen() } }
        }
    }

    @Composable
    private fun DevicesScreen() {
        val context = requireContext()
        // remember keeps these values across recompositions, but they are not kept when the view
        // is recreated. The device list is a snapshot that changes only through the "Refresh
        // local" button, not when KdeConnect's devices change.
        var devices by remember { mutableStateOf(devicesLocal(context)) }
        var localEnabled by remember { mutableStateOf(TransportPrefs.localEnabled(context)) }
        // The status is a JSON snapshot from RelayCommandProcessor, read once here and again only
        // by "Refresh status".
        var status by remember { mutableStateOf(RelayCommandProcessor.status(context)) }
        // An empty message keeps the footer text hidden, because the footer is drawn only when the
        // message is not blank.
        var message by remember { mutableStateOf("") }
        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionCard("THIS PHONE") {
                    Text("${Build.MANUFACTURER} ${Build.MODEL}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text("Android ${Build.VERSION.RELEASE} · PhoneBridge 1.0.37", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // If the status has no "permissions" object, an empty JSONObject is used.
                    // Every optBoolean then reads false and each permission shows a dash instead
                    // of failing.
                    val permissions = status.optJSONObject("permissions") ?: JSONObject()
                    Text("SMS ${mark(permissions.optBoolean("send_sms"))} · Contacts ${mark(permissions.optBoolean("read_contacts"))} · Files ${mark(permissions.optBoolean("all_files"))} · Notifications ${mark(permissions.optBoolean("notification_listener"))}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Text("Phone node capabilities: messages, contacts, notifications, files, receipts, camera, location, calendar, app launch, and optional screen control.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { status = RelayCommandProcessor.status(context); message = "Device status refreshed." }) { Text("Refresh status") }
                        OutlinedButton(onClick = { startActivity(Intent(context, ReceiptOcrActivity::class.java)) }) { Text("Receipt scanner") }
                    }
                }
                SectionCard("DEVICE PERMISSIONS") {
                    Text("Android controls these permissions for this phone node.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { openAppPermissions() }) { Text("App permissions") }
                        OutlinedButton(onClick = { openNotificationAccess() }) { Text("Notifications") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { openAllFiles() }) { Text("All files") }
                        OutlinedButton(onClick = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text("Screen control") }
                    }
                    OutlinedButton(onClick = { openInstallAccess() }) { Text("Install updates") }
                }
                SectionCard("LOCAL DEVICES") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text("KDE / Zorin local transport", fontWeight = FontWeight.Medium)
                            Text("Pair and use nearby KDE Connect, GSConnect, or Zorin Connect devices.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                        // The switch updates its UI state first and then saves the choice through
                        // TransportPrefs. LanWakeController.wake is called only when turning the
                        // switch on; turning it off only saves false.
                        Switch(checked = localEnabled, onCheckedChange = { localEnabled = it; TransportPrefs.setLocalEnabled(context, it); if (it) LanWakeController.wake(context) })
                    }
                    // With an empty list this placeholder is the only content, because the loop
                    // below draws nothing.
                    if (devices.isEmpty()) Text("No paired local devices visible.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    for (device in devices) {
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(device.name, fontWeight = FontWeight.SemiBold)
                                val reachability = if (device.isReachable) "Connected" else "Remembered / sleeping"
                                // A device with no protocol label gets a generic label, so the
                                // status line never shows "null".
                                val family = device.connectivityProtocolLabel ?: "KDE Connect compatible"
                                Text("$reachability · $family", color = if (device.isReachable) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                // The safe cast means the tap does nothing when the host activity
                                // is not a MainActivity. The second argument of true is passed to
                                // onDeviceSelected together with the device id.
                                OutlinedButton(onClick = {
                                    (activity as? MainActivity)?.onDeviceSelected(device.deviceId, true)
                                }) { Text("Open this device") }
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { devices = devicesLocal(context); message = "Local device list refreshed." }) { Text("Refresh local") }
                        // If the switch is off, it is turned on in both UI state and
                        // TransportPrefs. The LAN is then woken before onDeviceSelected(null)
                        // moves to the local device list.
                        OutlinedButton(onClick = { if (!localEnabled) { localEnabled = true; TransportPrefs.setLocalEnabled(context, true) }; LanWakeController.wake(context); (activity as? MainActivity)?.onDeviceSelected(null) }) { Text("Local devices") }
                    }
                }
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            }
        }
    }

    /**
     * Returns the symbol used in the permission summary: a check mark for true, a dash for false.
     */
    private fun mark(ok: Boolean) = if (ok) "✓" else "—"

    private fun openAppPermissions() {
        // The "package:" URI makes the system open this app's own details page instead of a
        // general settings list.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${requireContext().packageName}")))
    }

    private fun openNotificationAccess() {
        startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    private fun openAllFiles() {
        val context = requireContext()
        val intent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${context.packageName}"),
                )
            } else {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                )
            }
        startActivity(intent)
    }

    private fun openInstallAccess() {
        val context = requireContext()
        // The package URI points the unknown-sources settings at this app, so the user can allow
        // it to install updates.
        startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    }

    /**
     * Wraps a section in an outlined card with a small bold title above the caller's content.
     * Children are spaced 9dp apart inside 14dp of padding.
     */
    @Composable
    private fun SectionCard(title: String, body: @Composable ColumnScope.() -> Unit) {
        OutlinedCard(Modifier.fillMaxWidth(), colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Text(title, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                body()
            }
        }
    }

    private companion object {
        /**
         * Keeps only paired devices, and leaves out this phone's own id and any id starting with
         * "pbserver_". The rest are sorted by lowercased name with Locale.ROOT, so the order does
         * not depend on the phone's language. For example, "beta", "Alpha" and "Gamma" come out as
         * Alpha, beta, Gamma.
         */
        fun devicesLocal(context: Context): List<Device> =
            KdeConnect.getInstance().devices.values
                .filter { it.isPaired && it.deviceId != DeviceHelper.getDeviceId(context) && !it.deviceId.startsWith("pbserver_") }
                .sortedBy { it.name.lowercase(Locale.ROOT) }
    }
}
