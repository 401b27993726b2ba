/*
 * Shows a scrollable Compose checklist of runtime permissions and special access grants, with
 * buttons that request the missing runtime permissions or open the matching system settings pages.
 * Every grant is re-read each time PermissionScreen composes, and the state counter refreshKey
 * forces that recomposition. The counter is bumped on resume, when the permission dialog returns,
 * and by the Refresh button. Each of those three triggers also calls pushFreshStatus, which runs
 * ServerSync.perform on an IO coroutine only when the device is paired and server sync is enabled.
 */
package net.cylarex.phonebridge3

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.alvevex.kdeconnect.plugins.mousereceiver.MouseReceiverService
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

class PermissionCheckActivity : ComponentActivity() {

    /**
     * Its value is never used for anything. PermissionScreen only reads it, so each increment
     * makes Compose recompose that screen and re-query grants such as notification or
     * accessibility access, which have no observable state of their own.
     */
    private var refreshKey by mutableIntStateOf(0)

    /**
     * Registered in a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The returned grant map is ignored; the recomposition triggered here re-reads every
            // permission through granted().
            refreshKey++
            pushFreshStatus()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PhoneBridgeTheme(this) {
                PhoneBridgeScreen(PhoneBridgeNav.SETTINGS) {
                    PermissionScreen()
                }
            }
        }
    }

    /**
     * Runs on first start and again on return from any settings page opened below, so grants
     * changed there show up without pressing Refresh.
     */
    override fun onResume() {
        super.onResume()
        refreshKey++
        pushFreshStatus()
    }

    /**
     * Re-pushes status to the server in the background when the device is paired and
     * server sync is enabled. Failures are ignored.
     */
    private fun pushFreshStatus() {
        val appContext = applicationContext
        if (!RelayPrefs.paired(appContext)) return
        if (!TransportPrefs.serverEnabled(appContext)) return
        // lifecycleScope cancels this coroutine when the activity is destroyed, and runCatching
        // discards any exception thrown by the sync.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { ServerSync.perform(appContext) }
        }
    }

    /**
     * label is the text shown in the row, and permission is the manifest string that is both
     * checked and requested.
     */
    private data class RuntimePermission(
        val label: String,
        val permission: String,
        val enabled: () -> Boolean = { true },
    )

    /**
     * Builds a new list on every call, based on the SDK level. The 13 fixed entries are always
     * present. On API 28 only READ_EXTERNAL_STORAGE is added, giving 14 rows. On API 33 activity
     * recognition, notifications, media images and the two Bluetooth entries are added, giving 18
     * rows. Either count grows by one when local network permission is required.
     */
    private fun runtimePermissions(): List<RuntimePermission> {
        val list = mutableListOf<RuntimePermission>()
        list += RuntimePermission("Read SMS", Manifest.permission.READ_SMS)
        list += RuntimePermission("Receive SMS", Manifest.permission.RECEIVE_SMS)
        list += RuntimePermission("Send SMS", Manifest.permission.SEND_SMS)
        list += RuntimePermission("Contacts read", Manifest.permission.READ_CONTACTS)
        list += RuntimePermission("Contacts write", Manifest.permission.WRITE_CONTACTS)
        list += RuntimePermission("Phone / SIM state", Manifest.permission.READ_PHONE_STATE)
        list += RuntimePermission("Phone numbers", Manifest.permission.READ_PHONE_NUMBERS)
        list += RuntimePermission("Call log", Manifest.permission.READ_CALL_LOG)
        list += RuntimePermission("Camera", Manifest.permission.CAMERA)
        list += RuntimePermission("Microphone", Manifest.permission.RECORD_AUDIO)
        list += RuntimePermission("Calendar read", Manifest.permission.READ_CALENDAR)
        list += RuntimePermission("Calendar write", Manifest.permission.WRITE_CALENDAR)
        list += RuntimePermission("Location", Manifest.permission.ACCESS_FINE_LOCATION)
        // ACTIVITY_RECOGNITION is a runtime permission only from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list += RuntimePermission("Activity / pedometer", Manifest.permission.ACTIVITY_RECOGNITION)
        }
        // Both branches use the label "Receipt/photo access", so exactly one photo-access row
        // appears at any SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list += RuntimePermission("Post notifications", Manifest.permission.POST_NOTIFICATIONS)
            list += RuntimePermission("Receipt/photo access", Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            list += RuntimePermission("Receipt/photo access", Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list += RuntimePermission("Bluetooth connect", Manifest.permission.BLUETOOTH_CONNECT)
            list += RuntimePermission("Bluetooth scan", Manifest.permission.BLUETOOTH_SCAN)
        }
        if (AndroidRuntimeCompat.requiresLocalNetworkPermission()) {
            // The permission is named by a literal string. AndroidRuntimeCompat alone decides
            // whether it is listed.
            list += RuntimePermission("Local network", "android.permission.ACCESS_LOCAL_NETWORK")
        }
        return list
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED

    @Composable
    private fun PermissionScreen() {
        // Read so the screen recomposes whenever refreshKey changes.
        refreshKey
        // Recomputed on each composition, so the rows always reflect the current grant state.
        val runtime = runtimePermissions()
        // Drives the missing count, the enabled state of the request button and the array passed
        // to the launcher.
        val missingRuntime = runtime.filter { !granted(it.permission) }

        // Special access entries: label, whether it is granted, and why it is needed.
        val specialEntries = listOf(
            Triple(
                "Notification access",
                NotificationReceiver.hasReadNotificationsPermission(this),
                "Needed to mirror and act on phone notifications.",
            ),
            Triple(
                "All files access",
                RelayFileSystem.hasAllFilesAccess(),
                "Needed for full phone file browsing and transfers.",
            ),
            Triple(
                "Install unknown apps",
                packageManager.canRequestPackageInstalls(),
                "Needed for PhoneBridge self-updates.",
            ),
            Triple(
                "Accessibility / screen control",
                MouseReceiverService.instance != null,
                "Needed only for optional remote screen control.",
            ),
        )
        // Each Triple's second value is its granted flag, evaluated when the list is built during
        // composition.
        val specialMissing = specialEntries.count { !it.second }
        // For example, 3 missing runtime permissions plus 1 missing special access gives 4, shown
        // as "4 permission/access items still need attention."
        val missingTotal = missingRuntime.size + specialMissing
        val allReady = missingTotal == 0

        Surface(color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Permission checker", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (allReady) "All PhoneBridge permissions are ready."
                    else "$missingTotal permission/access items still need attention.",
                    color = MaterialTheme.colorScheme.secondary,
                )
                Text(
                    "This checker can be rerun any time from Settings. It does not ask PhoneBridge to become the default SMS app.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )

                Section("RUNTIME PERMISSIONS") {
                    runtime.forEach { perm -> StatusRow(perm.label, granted(perm.permission)) }
                    // Disabled once nothing is missing. When pressed, it asks only for the missing
                    // permissions, with duplicates removed. If the system shows no dialog for an
                    // already denied permission, the callback still fires and the screen
                    // refreshes; the app details button below stays available while anything is
                    // missing.
                    OutlinedButton(
                        enabled = missingRuntime.isNotEmpty(),
                        onClick = {
                            permissionLauncher.launch(
                                missingRuntime.map { it.permission }.distinct().toTypedArray(),
                            )
                        },
                    ) {
                        Text(
                            if (missingRuntime.isEmpty()) "Runtime permissions OK"
                            else "Request missing runtime permissions",
                        )
                    }
                    if (missingRuntime.isNotEmpty()) {
                        // Lets the user grant denied permissions from the app's details page.
                        OutlinedButton(onClick = { openAppDetails() }) {
                            Text("App details / unblock denied")
                        }
                    }
                }

                Section("SPECIAL ACCESS") {
                    // Destructures each Triple into label, granted flag and reason. The reason is
                    // shown only under rows that are missing.
                    specialEntries.forEach { (label, ok, why) ->
                        StatusRow(label, ok)
                        if (!ok) {
                            Text(
                                why,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                            )
                        }
                    }

                    // These settings buttons appear whether or not the access is already granted,
                    // so the user can also revoke access from here.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(
                            onClick = { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
                        ) {
                            Text("Notification settings")
                        }
                        OutlinedButton(onClick = { openAllFiles() }) {
                            Text("All files settings")
                        }
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { openInstallAccess() }) {
                            Text("Install unknown apps")
                        }
                        OutlinedButton(onClick = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) {
                            Text("Accessibility settings")
                        }
                    }
                }

                // Does the same as onResume: forces a re-read of every grant and, if paired with
                // sync enabled, pushes status to the server.
                OutlinedButton(
                    onClick = {
                        refreshKey++
                        pushFreshStatus()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Refresh status")
                }
            }
        }
    }

    /**
     * Wraps content in a full-width outlined card, with a small bold title above it and 7dp
     * spacing between the children.
     */
    @Composable
    private fun Section(title: String, content: @Composable () -> Unit) {
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                content()
            }
        }
    }

    /**
     * SpaceBetween puts the label at the left edge and the status at the right. Missing items use
     * the error colour.
     */
    @Composable
    private fun StatusRow(label: String, ok: Boolean) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label)
            Text(
                if (ok) "✓ Granted" else "Missing",
                color = if (ok) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
            )
        }
    }

    /**
     * The "package:" URI makes the system open this app's own details page rather than the general
     * app list.
     */
    private fun openAppDetails() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName),
            ),
        )
    }

    /**
     * From Android 11 this opens the per-app all-files access page. On older versions it falls
     * back to the app details page, since that action does not exist there.
     */
    private fun openAllFiles() {
        startActivity(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + packageName))
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))
            },
        )
    }

    /**
     * Opens the per-app page for installing unknown apps, whose setting is what
     * canRequestPackageInstalls reports in the special access list.
     */
    private fun openInstallAccess() {
        startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + packageName)),
        )
    }
}
