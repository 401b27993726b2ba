package net.cylarex.phonebridge3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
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
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cylarex.phonebridge3.serverlink.ServerVirtualLinkProvider
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme
import org.json.JSONObject

/**
 * The "servers" section: paired PhoneBridge servers, pairing, controllers and OpenClaw gateways.
 * MainActivity draws the top menu above it, as for every section it hosts.
 */
class ServersFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        return ComposeView(context).apply {
            setContent { PhoneBridgeTheme(context) { ServersScreen(context) } }
        }
    }

    @Composable
    private fun ServersScreen(ctx: Context) {
        val scope = rememberCoroutineScope()
        // Never equal: Use leaves the list as it was, yet the active mark must move.
        val profiles = remember { mutableStateOf(RelayPrefs.profiles(ctx), neverEqualPolicy()) }
        val serverUrl = remember { mutableStateOf(RelayPrefs.activeProfile(ctx)?.base.orEmpty()) }
        val pairCode = remember { mutableStateOf("") }
        val serverName = remember { mutableStateOf("") }
        val serverOn = remember { mutableStateOf(TransportPrefs.serverEnabled(ctx)) }
        val showPair = remember { mutableStateOf(profiles.value.isEmpty()) }
        val controllers = remember { mutableStateOf<List<OpenClawUiPrefs.Controller>>(emptyList()) }
        val message = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        val desktopPairCode = remember { mutableStateOf("") }
        val desktopPairBusy = remember { mutableStateOf(false) }
        // Node names per controller id; a controller with an entry shows "Refresh nodes".
        var nodes by remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
        var gateways by remember { mutableStateOf(OpenClawNodePrefs.profiles(ctx)) }
        // The node service broadcasts each status change; the gateway rows read their status again on each.
        var statusChanges by remember { mutableStateOf(0) }
        DisposableEffect(ctx) {
            val receiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) { statusChanges++ } }
            ContextCompat.registerReceiver(ctx, receiver, IntentFilter(OpenClawNodeService.ACTION_STATUS_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
            onDispose { ctx.unregisterReceiver(receiver) }
        }
        // Chat + Agents use this controller; none chosen means the server relay. Read again with each controller list.
        var chosenController by remember(controllers.value) { mutableStateOf(OpenClawUiPrefs.selectedControllerId(ctx)) }
        val gatewayName = remember { mutableStateOf("") }
        val gatewayUrl = remember { mutableStateOf("") }
        val gatewayToken = remember { mutableStateOf("") }
        val gatewayPassword = remember { mutableStateOf("") }
        val nodeName = remember { mutableStateOf("") }
        // Read through profiles so it is worked out again whenever they are refreshed.
        val active = profiles.value.let { RelayPrefs.activeProfile(ctx) }

        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ServerCard("PHONEBRIDGE SERVERS") {
                    if (profiles.value.isEmpty()) ServerHint("No PhoneBridge server paired yet.")
                    profiles.value.forEach { profile ->
                        Text(if (profile.id == active?.id) "✓ ${profile.name}" else profile.name, fontWeight = FontWeight.SemiBold)
                        ServerHint(profile.base)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The active server can only be reconnected; any other one can be selected.
                            if (profile.id == active?.id) {
                                OutlinedButton(onClick = { restartRelay(ctx); message.value = "Reconnecting to ${profile.name}." }, content = reconnectLabel)
                            } else {
                                OutlinedButton(onClick = {
                                    useServer(ctx, profile.id)
                                    refresh(ctx, profiles, serverUrl)
                                    controllers.value = emptyList()
                                    message.value = "Using ${profile.name}."
                                }, content = useLabel)
                            }
                            OutlinedButton(onClick = {
                                removeServer(ctx, profile.id)
                                refresh(ctx, profiles, serverUrl)
                                message.value = "${profile.name} removed."
                            }, content = removeLabel)
                        }
                    }
                    ServerHint(if (serverOn.value) "Server transport on" else "Server transport paused")
                    if (showPair.value) {
                        ServerField(serverName, serverNameLabel)
                        ServerField(serverUrl, serverUrlLabel)
                        ServerField(pairCode, pairingCodeLabel)
                        Button(enabled = !busy.value, onClick = {
                            busy.value = true
                            scope.launch { pairNewServer(ctx, serverUrl, pairCode, serverName, serverOn, showPair, profiles, controllers, message, busy) }
                        }) { Text(if (busy.value) "Pairing…" else "Pair server") }
                    } else {
                        OutlinedButton(onClick = { showPair.value = true }) { Text("Pair another server") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { restartRelay(ctx); message.value = "Connection restarted." }, content = restartLabel)
                        OutlinedButton(enabled = active != null, onClick = { initialRefresh(scope, ctx, controllers, message) }, content = refreshControllersLabel)
                    }
                }

                ServerCard("CONTROLLERS") {
                    if (controllers.value.isEmpty()) ServerHint("No controllers loaded.")
                    controllers.value.forEach { controller ->
                        Text(if (controller.id == chosenController) "✓ ${controller.label}" else controller.label, fontWeight = FontWeight.Medium)
                        nodes[controller.id]?.let { ServerHint(it.ifEmpty { listOf("No nodes") }.joinToString(" · ")) }
                        // Use on the chosen one clears the choice, which returns Chat + Agents to the server relay.
                        OutlinedButton(onClick = {
                            OpenClawUiPrefs.saveController(ctx, controller.takeIf { it.id != chosenController })
                            chosenController = OpenClawUiPrefs.selectedControllerId(ctx)
                        }, content = useLabel)
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    try {
                                        val result = withContext(Dispatchers.IO) { nodesEventRequest(ctx, controller) }
                                        nodes = nodes + (controller.id to nodeNames(result))
                                    } catch (error: Throwable) {
                                        message.value = error.message ?: "Could not load nodes"
                                    }
                                }
                            },
                            content = if (controller.id in nodes) refreshNodesLabel else loadNodesLabel,
                        )
                    }
                    // The invite is for the active server's device, so there is none without one.
                    OutlinedButton(enabled = active != null && !desktopPairBusy.value, onClick = {
                        desktopPairBusy.value = true
                        scope.launch { desktopPairInvite(ctx, active ?: return@launch, desktopPairCode, message, desktopPairBusy) }
                    }) { Text("DesktopBridge pairing code") }
                    if (desktopPairCode.value.isNotBlank()) Text(desktopPairCode.value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }

                ServerCard("OPENCLAW GATEWAYS") {
                    gateways.forEach { gateway ->
                        val status = statusChanges.let { OpenClawNodePrefs.status(ctx, gateway.id) }
                        Text(gateway.name, fontWeight = FontWeight.SemiBold)
                        ServerHint("${gateway.url} · ${status.state}${if (status.message.isNotBlank()) " · ${status.message}" else ""}")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (gateway.enabled) OutlinedButton(onClick = { OpenClawNodeService.retry(ctx, gateway.id); message.value = "Retrying ${gateway.name}." }, content = retryNodeLabel)
                            OutlinedButton(onClick = { scope.launch { operatorReadyCheck(ctx, gateway, message) } }, content = testChatLabel)
                        }
                    }
                    ServerField(gatewayName, gatewayNameLabel)
                    ServerField(gatewayUrl, gatewayUrlLabel)
                    ServerField(gatewayToken, gatewayTokenLabel, secret = true)
                    ServerField(gatewayPassword, gatewayPasswordLabel, secret = true)
                    ServerField(nodeName, phoneNodeNameLabel)
                    Button(onClick = {
                        try {
                            val gateway = OpenClawNodePrefs.save(ctx, name = gatewayName.value, url = gatewayUrl.value, gatewayToken = gatewayToken.value, password = gatewayPassword.value, displayName = nodeName.value)
                            OpenClawNodeService.reconcile(ctx)
                            gateways = OpenClawNodePrefs.profiles(ctx)
                            listOf(gatewayName, gatewayUrl, gatewayToken, gatewayPassword, nodeName).forEach { it.value = "" }
                            scope.launch { serverReadyCheck(gateway, ctx, message) }
                        } catch (error: Throwable) {
                            message.value = error.message ?: "Could not add gateway"
                        }
                    }, content = addAndConnectLabel)
                    OutlinedButton(onClick = { startActivity(Intent(ctx, OpenClawIntegrationActivity::class.java)) }, content = advancedManagerLabel)
                    OutlinedButton(onClick = { startActivity(Intent(ctx, OpenClawIntegrationActivity::class.java)) }, content = manageServersLabel)
                }

                if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            }
        }
    }

    companion object {
        fun refresh(ctx: Context, profiles: MutableState<List<RelayPrefs.ServerProfile>>, serverUrl: MutableState<String>) {
            profiles.value = RelayPrefs.profiles(ctx)
            serverUrl.value = RelayPrefs.activeProfile(ctx)?.base.orEmpty()
        }

        /**
         * On failure the previous list is kept and the error message, or a fallback, is shown.
         */
        fun refreshControllers(
            scope: CoroutineScope,
            ctx: Context,
            controllers: MutableState<List<OpenClawUiPrefs.Controller>>,
            message: MutableState<String>,
        ) {
            scope.launch {
                try {
                    controllers.value = withContext(Dispatchers.IO) { controllersLoader(ctx) }
                    message.value = "Controller list refreshed"
                } catch (error: Throwable) {
                    message.value = error.message ?: "Could not load controllers"
                }
            }
        }

        internal fun restartRelay(ctx: Context) {
            ctx.stopService(Intent(ctx, RelayService::class.java))
            RelayService.startInteractive(ctx, 180_000L)
        }

        /**
         * Switching server works as pairing does: the relay stops and the old server's trusted
         * link goes before the new one is trusted and started.
         */
        internal fun useServer(ctx: Context, id: String) {
            val previous = RelayPrefs.activeProfile(ctx)
            if (previous?.id == id || !RelayPrefs.selectServer(ctx, id)) return
            ctx.stopService(Intent(ctx, RelayService::class.java))
            previous?.let { ServerVirtualLinkProvider.removeTrustedDevice(ctx, it.base) }
            ServerVirtualLinkProvider.ensureTrustedDevice(ctx)
            RelayService.startInteractive(ctx, 180_000L)
        }

        /**
         * Removing the active server stops its relay and trust; the next profile, if any, takes over.
         */
        internal fun removeServer(ctx: Context, id: String) {
            val previous = RelayPrefs.activeProfile(ctx)
            if (!RelayPrefs.removeServer(ctx, id) || previous?.id != id) return
            ctx.stopService(Intent(ctx, RelayService::class.java))
            ServerVirtualLinkProvider.removeTrustedDevice(ctx, previous.base)
            if (RelayPrefs.paired(ctx)) {
                ServerVirtualLinkProvider.ensureTrustedDevice(ctx)
                RelayService.startInteractive(ctx, 180_000L)
            }
        }

        /**
         * Node names from a nodes reply: displayName, else nodeId, else the item as text.
         */
        private fun nodeNames(result: JSONObject): List<String> {
            val nodes = result.optJSONArray("nodes") ?: return emptyList()
            return List(nodes.length()) { i ->
                nodes.optJSONObject(i)?.let { it.optString("displayName").ifBlank { it.optString("nodeId") } } ?: nodes.optString(i)
            }
        }
    }
}

@Composable
internal fun ServerCard(title: String, body: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth(), colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            body()
        }
    }
}

@Composable
internal fun ServerHint(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

@Composable
internal fun ServerField(
    state: MutableState<String>,
    label: @Composable () -> Unit,
    placeholder: (@Composable () -> Unit)? = null,
    secret: Boolean = false,
) = OutlinedTextField(
    value = state.value,
    onValueChange = { state.value = it },
    label = label,
    placeholder = placeholder,
    singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    modifier = Modifier.fillMaxWidth(),
)
