/*
 * Renders the connections screen: switches for the server, local LAN, self-hosted push and FCM
 * fallback transports; a list of paired local devices; expandable per-capability routing and
 * always-connected tables; and an update check. Each switch keeps a Compose state seeded once from
 * TransportPrefs or SyncCapabilityPrefs. A tap updates that state and then calls the matching
 * setter, which persists the flag and reconciles services. Turning on a capability's server route
 * may ask for runtime permissions through requestCapabilityPermissions. The update button launches
 * checkForUpdates in the composition's coroutine scope, which reports through onMessage and clears
 * the busy flag when it finishes.
 */
package net.cylarex.phonebridge3

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.helpers.DeviceHelper

/**
 * The message follows the updater's status, so it says the installer opened only when it did.
 */
suspend fun checkForUpdates(
    context: Context,
    onMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    // The updater's status string picks the message. Any status other than the three listed is
    // reported as up to date.
    try {
        val result = RelayUpdater.checkAndInstall(context)
        val update = "Update ${result.optString("version_name")} downloaded and verified."
        when (result.optString("status")) {
            "installer_opened" -> onMessage("$update Android installer opened.")
            "install_permission_opened" -> onMessage("$update Allow PhoneBridge to install apps, then check again.")
            "installer_not_opened" -> onMessage("$update The Android installer could not be opened.")
            else -> onMessage("PhoneBridge is up to date (1.0.37).")
        }
    } catch (error: Throwable) {
        // Any error ends here and is shown to the user, with a generic text when the throwable
        // carries no message.
        onMessage(error.message ?: "Update failed")
    } finally {
        // Runs after success and failure alike, so the caller's busy flag, set to true before
        // launch, is always cleared.
        setBusy(false)
    }
}

@Composable
fun UnifiedConnectionControls(
    context: Context,
    onOpenLocalDevices: () -> Unit,
    onMessage: (String) -> Unit,
) {
    // These flags are read from preferences only on first composition. After that the UI owns
    // them, and every handler must update the state alongside the setter, or the switch and the
    // stored value drift apart.
    var serverEnabled by remember { mutableStateOf(TransportPrefs.serverEnabled(context)) }
    var localEnabled by remember { mutableStateOf(TransportPrefs.localEnabled(context)) }
    var selfHostedPushEnabled by remember { mutableStateOf(TransportPrefs.selfHostedPushEnabled(context)) }
    var fcmFallbackEnabled by remember { mutableStateOf(TransportPrefs.fcmFallbackEnabled(context)) }
    var syncExpanded by remember { mutableStateOf(false) }
    var checkingUpdate by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Unlike the remembered switch states, pairing and the device list are re-read on every
    // recomposition.
    val paired = RelayPrefs.paired(context)
    val deviceId = DeviceHelper.getDeviceId(context)
    // Keeps only paired devices other than this phone itself, and drops any whose id starts with
    // "pbserver_".
    val pairedLocalDevices = KdeConnect.getInstance().devices.values
        .filter { it.isPaired && it.deviceId != deviceId && !it.deviceId.startsWith("pbserver_") }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Connections", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(
                "Server and local KDE/Zorin connections use the same PhoneBridge shell. Enabled capabilities do not stay connected unless you explicitly mark them Always.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )

            ConnectionModeRow(
                title = "Server",
                detail = when {
                    // The first true branch wins. Unpaired overrides paused, paused overrides
                    // always, and self-hosted push is reported ahead of FCM even when both are on.
                    !paired -> "Not paired"
                    !serverEnabled -> "Paused · pairing preserved"
                    SyncCapabilityPrefs.anyServerAlways(context) -> "Always connection enabled for at least one capability"
                    selfHostedPushEnabled -> "Battery mode · self-hosted HTTPS push"
                    fcmFallbackEnabled && PhoneBridgePush.configured(context) -> "Battery mode · FCM fallback"
                    else -> "Battery mode · HTTPS/manual wake"
                },
                checked = serverEnabled,
                enabled = paired,
                onCheckedChange = {
                    serverEnabled = it
                    TransportPrefs.setServerEnabled(context, it)
                },
            )

            HorizontalDivider()
            ConnectionModeRow(
                title = "Local / LAN",
                detail = when {
                    // Same first-match order: paused, then any LAN-always capability, then a
                    // temporary wake, otherwise battery mode.
                    !localEnabled -> "Paused · pairings preserved"
                    SyncCapabilityPrefs.anyLanAlways(context) -> "Always connection enabled for at least one capability"
                    LanWakeController.isWakeActive(context) -> "Temporary LAN session active"
                    else -> "Battery mode · sleeps until opened"
                },
                checked = localEnabled,
                enabled = true,
                onCheckedChange = {
                    localEnabled = it
                    TransportPrefs.setLocalEnabled(context, it)
                },
            )

            HorizontalDivider()
            // Both push switches stay disabled unless the relay is paired and the server switch is
            // on. Because serverEnabled is local state, turning the server off greys them out on
            // the next recomposition.
            ConnectionModeRow(
                title = "Self-hosted push",
                detail = if (selfHostedPushEnabled) "Primary · authenticated HTTPS stream · no Google" else "Off · queued commands remain available through HTTPS/manual sync",
                checked = selfHostedPushEnabled,
                enabled = paired && serverEnabled,
                onCheckedChange = {
                    selfHostedPushEnabled = it
                    TransportPrefs.setSelfHostedPushEnabled(context, it)
                },
            )

            HorizontalDivider()
            ConnectionModeRow(
                title = "Firebase / FCM fallback",
                detail = when {
                    !fcmFallbackEnabled -> "Off · optional second wake path"
                    // FCM is reported as active only once PhoneBridgePush says it is configured.
                    // Until then the switch shows on but waiting.
                    PhoneBridgePush.configured(context) -> "On · Google FCM used only as fallback wake"
                    else -> "On · waiting for Firebase sender/client credentials"
                },
                checked = fcmFallbackEnabled,
                enabled = paired && serverEnabled,
                onCheckedChange = {
                    fcmFallbackEnabled = it
                    TransportPrefs.setFcmFallbackEnabled(context, it)
                },
            )

        }
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Local devices", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The device list can be empty while pairings still exist, because only devices
            // currently known to KdeConnect are listed.
            if (pairedLocalDevices.isEmpty()) {
                Text(
                    "No paired KDE Connect / GSConnect / Zorin device is visible right now. Pairings are kept even while LAN is sleeping.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            } else {
                pairedLocalDevices.forEach { device ->
                    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(device.name, fontWeight = FontWeight.SemiBold)
                            // Reachability picks both the wording and the colour. A device with no
                            // protocol label falls back to a generic compatible label.
                            Text(
                                text = "${if (device.isReachable) "Connected" else "Remembered / sleeping"} · ${device.connectivityProtocolLabel ?: "KDE Connect compatible"}",
                                color = if (device.isReachable) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
            // Forces LAN on in both state and preferences, which reconciles before any wake
            // exists. It then requests a LAN wake before handing control to onOpenLocalDevices.
            OutlinedButton(onClick = {
                localEnabled = true
                TransportPrefs.setLocalEnabled(context, true)
                LanWakeController.wake(context)
                onOpenLocalDevices()
            }) { Text("Show KDE / Zorin devices") }
        }
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Sync routing", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                "Choose Server, LAN, both, or neither for every capability. Constant connections are a separate opt-in.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            OutlinedButton(onClick = { syncExpanded = !syncExpanded }) {
                Text(if (syncExpanded) "Hide sync controls" else "Manage sync capabilities")
            }
        }
    }

    // The two tables are composed only while expanded. Their rows hold their own remembered state,
    // so collapsing and re-expanding re-reads each value from preferences.
    if (syncExpanded) {
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Enabled routes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                RoutingHeader()
                HorizontalDivider()
                SyncCapabilityPrefs.capabilities.forEach { capability ->
                    RouteRow(context, capability)
                    HorizontalDivider()
                }
            }
        }
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Always connected exceptions", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text("All default OFF. Use these only for capabilities that really need a standing connection.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                RoutingHeader()
                HorizontalDivider()
                // Only capabilities with supportsAlways appear in the always table. The routing
                // table above lists every capability.
                SyncCapabilityPrefs.capabilities.filter { it.supportsAlways }.forEach { capability ->
                    AlwaysRow(context, capability)
                    HorizontalDivider()
                }
            }
        }
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("App update", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("Installed: PhoneBridge 1.0.37 · v103", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Disabled while unpaired, or while a check is running. checkingUpdate is set before
            // launch, so this button never starts a second check until the first one finishes.
            OutlinedButton(
                enabled = paired && !checkingUpdate,
                onClick = {
                    checkingUpdate = true
                    onMessage("Checking for update…")
                    scope.launch { checkForUpdates(context, onMessage) { checkingUpdate = it } }
                },
            ) { Text(if (checkingUpdate) "Checking…" else "Check for updates") }
        }
    }
}

@Composable
private fun ConnectionModeRow(
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The text column takes all the width left of the switch. A disabled switch ignores taps, so
    // onCheckedChange only fires when enabled is true.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Switch(checked = checked, enabled = enabled, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun RoutingHeader() {
    // The weights 1, 0.34 and 0.28 match those in RouteRow and AlwaysRow, so the header labels
    // line up with the switch columns below.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Capability", modifier = Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text("Server", modifier = Modifier.weight(0.34f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text("LAN", modifier = Modifier.weight(0.28f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RouteRow(context: Context, capability: SyncCapabilityPrefs.Capability) {
    // Keyed on capability.key, so if a different capability lands at this position the switches
    // are re-seeded from its own stored values instead of keeping stale state.
    var server by remember(capability.key) { mutableStateOf(SyncCapabilityPrefs.serverEnabled(context, capability.key)) }
    var lan by remember(capability.key) { mutableStateOf(SyncCapabilityPrefs.lanEnabled(context, capability.key)) }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(capability.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(capability.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        Switch(checked = server, modifier = Modifier.weight(0.34f), onCheckedChange = {
            server = it
            SyncCapabilityPrefs.setServerEnabled(context, capability.key, it)
            if (it) requestCapabilityPermissions(context, capability.key)
        })
        if (capability.supportsLan) {
            Switch(checked = lan, modifier = Modifier.weight(0.28f), onCheckedChange = {
                lan = it
                SyncCapabilityPrefs.setLanEnabled(context, capability.key, it)
            })
        } else {
            // Capabilities without LAN support show a dash with the same weight, so the columns
            // stay aligned.
            Text("—", modifier = Modifier.weight(0.28f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun AlwaysRow(context: Context, capability: SyncCapabilityPrefs.Capability) {
    // Same seeding and keying as RouteRow, but over the always flags. No permission request is
    // made here.
    var server by remember(capability.key) { mutableStateOf(SyncCapabilityPrefs.serverAlways(context, capability.key)) }
    var lan by remember(capability.key) { mutableStateOf(SyncCapabilityPrefs.lanAlways(context, capability.key)) }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(capability.label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = server, modifier = Modifier.weight(0.34f), onCheckedChange = {
            server = it
            SyncCapabilityPrefs.setServerAlways(context, capability.key, it)
        })
        if (capability.supportsLan) {
            Switch(checked = lan, modifier = Modifier.weight(0.28f), onCheckedChange = {
                lan = it
                SyncCapabilityPrefs.setLanAlways(context, capability.key, it)
            })
        } else {
            Text("—", modifier = Modifier.weight(0.28f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun requestCapabilityPermissions(context: Context, key: String) {
    // Maps a capability key to its runtime permissions. Unknown keys, and motion below Android 10
    // (API 29), need none. Already granted permissions are filtered out, so only missing ones are
    // requested.
    val required = when (key) {
        "location" -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        "calendar" -> arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        "camera" -> arrayOf(Manifest.permission.CAMERA)
        "motion" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACTIVITY_RECOGNITION) else emptyArray<String>()
        else -> emptyArray<String>()
    }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    // Nothing is requested when everything is granted or the context is not an Activity. The mask
    // keeps 0..1023, so request codes fall between 42150 and 43173.
    if (required.isEmpty()) return
    (context as? Activity)?.let { activity ->
        // Request code is derived from the capability key within a fixed range.
        ActivityCompat.requestPermissions(activity, required.toTypedArray(), 42_150 + (key.hashCode() and 0x3ff))
    }
}
