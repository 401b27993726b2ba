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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import kotlinx.coroutines.launch
import net.cylarex.phonebridge3.ComposableSingletonsRelayFragment as Labels
import org.alvevex.kdeconnect.ui.MainActivity
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme
import org.json.JSONArray
import org.json.JSONObject

/**
 * The "settings" section: servers, connections, email accounts and Android access.
 * MainActivity draws the top menu above it, as for every section it hosts.
 */
class RelayFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return ComposeView(context).apply {
            setContent { PhoneBridgeTheme(context) { SettingsScreen(context) } }
        }
    }

    @Composable
    private fun SettingsScreen(ctx: Context) {
        val scope = rememberCoroutineScope()
        // Never equal: Use leaves the list as it was, yet the active mark must move.
        val profiles = remember { mutableStateOf(RelayPrefs.profiles(ctx), neverEqualPolicy()) }
        val paired = remember { mutableStateOf(RelayPrefs.paired(ctx)) }
        val serverUrl = remember { mutableStateOf(RelayPrefs.activeProfile(ctx)?.base.orEmpty()) }
        val pairCode = remember { mutableStateOf("") }
        val serverName = remember { mutableStateOf("") }
        val showPairForm = remember { mutableStateOf(!paired.value) }
        val controllers = remember { mutableStateOf(JSONArray()) }
        val statusState = remember { mutableStateOf<JSONObject?>(RelayCommandProcessor.status(ctx)) }
        val message = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        val refresh = { refreshProfiles(ctx, profiles, paired, serverUrl, controllers, statusState) }
        // Read through profiles so it is worked out again whenever they are refreshed.
        val activeId = profiles.value.let { RelayPrefs.activeProfile(ctx)?.id }

        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ServerCard("PHONEBRIDGE SERVER") {
                    profiles.value.forEach { profile ->
                        Text(if (profile.id == activeId) "✓ ${profile.name}" else profile.name, fontWeight = FontWeight.SemiBold)
                        ServerHint(profile.base)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (profile.id != activeId) {
                                OutlinedButton(onClick = { ServersFragment.useServer(ctx, profile.id); refresh() }, content = Labels.useLabel)
                            }
                            OutlinedButton(onClick = { ServersFragment.removeServer(ctx, profile.id); refresh() }, content = Labels.removeLabel)
                        }
                    }
                    if (showPairForm.value) {
                        ServerField(serverName, Labels.serverNameLabel, Labels.serverNamePlaceholder)
                        ServerField(serverUrl, Labels.serverUrlLabel, Labels.serverUrlPlaceholder)
                        ServerField(pairCode, Labels.pairingCodeLabel, Labels.pairingCodePlaceholder)
                        Button(enabled = !busy.value, onClick = {
                            busy.value = true
                            scope.launch { addServer(ctx, serverUrl, pairCode, serverName, showPairForm, profiles, paired, controllers, statusState, message, busy) }
                        }, content = Labels.useServerLabel)
                    } else {
                        OutlinedButton(onClick = { showPairForm.value = true }, content = Labels.addServerLabel)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(enabled = paired.value, onClick = { scope.launch { refreshControllers(ctx, controllers, message) } }, content = Labels.refreshControllersLabel)
                        OutlinedButton(onClick = { ServersFragment.restartRelay(ctx); message.value = "Connection restarted." }, content = Labels.restartLabel)
                    }
                    val list = controllers.value
                    (0 until list.length()).mapNotNull { list.optJSONObject(it) }.forEach { controller ->
                        ServerHint(controller.optString("label").ifBlank { controller.optString("id") })
                    }
                    OutlinedButton(onClick = { startActivity(Intent(ctx, OpenClawIntegrationActivity::class.java)) }, content = Labels.connectionsLabel)
                }

                // Its switches remember the pairing they were composed with, so a new pairing or server composes it anew.
                key(paired.value, activeId) {
                    UnifiedConnectionControls(ctx, onOpenLocalDevices = { (activity as? MainActivity)?.onDeviceSelected(null) }, onMessage = { message.value = it })
                }
                OutlinedButton(onClick = { startActivity(Intent(ctx, SyncRoutingActivity::class.java)) }) { Text("Open sync routing") }
                EmailAccountsSection(onMessage = { message.value = it })

                ServerCard("ANDROID ACCESS") {
                    val permissions = statusState.value?.optJSONObject("permissions") ?: JSONObject()
                    val missing = listOf("send_sms" to "SMS", "read_contacts" to "Contacts", "all_files" to "Files", "notification_listener" to "Notifications")
                        .filterNot { permissions.optBoolean(it.first) }.map { it.second }
                    ServerHint(if (missing.isEmpty()) "All access granted." else "Missing: ${missing.joinToString()}")
                    OutlinedButton(onClick = { startActivity(Intent(ctx, PermissionCheckActivity::class.java)) }, content = Labels.appPermissionsLabel)
                    OutlinedButton(
                        onClick = { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
                        content = if (permissions.optBoolean("notification_listener")) Labels.notificationAccessLabel else Labels.enableNotificationAccessLabel,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION else Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            startActivity(Intent(action, Uri.parse("package:${ctx.packageName}")))
                        }, content = Labels.fileAccessLabel)
                        OutlinedButton(onClick = { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))) }, content = Labels.installAppsLabel)
                    }
                    OutlinedButton(onClick = { statusState.value = RelayCommandProcessor.status(ctx) }, content = Labels.refreshPermissionStatusLabel)
                }

                message.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp) }
            }
        }
    }
}

/**
 * Re-reads the stored servers after a pairing, Use or Remove. The controller list and status
 * belonged to the server in use before, so both are read again.
 */
fun refreshProfiles(
    ctx: Context,
    profiles: MutableState<List<RelayPrefs.ServerProfile>>,
    paired: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    controllers: MutableState<JSONArray>,
    statusState: MutableState<JSONObject?>,
) {
    ServersFragment.refresh(ctx, profiles, serverUrl)
    paired.value = RelayPrefs.paired(ctx)
    controllers.value = JSONArray()
    statusState.value = RelayCommandProcessor.status(ctx)
}
