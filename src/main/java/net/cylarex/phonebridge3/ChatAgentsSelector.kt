/*
 * Shows a card that loads the available OpenClaw agents and offers a button to pick one. The local
 * refresh routine tries three sources in order: a server relay when one is available, otherwise a
 * paired operator profile, otherwise an "openclaw.agents" event sent to a resolved controller and
 * awaited. Results go into remembered Compose state (agents, busy, status), which drives what the
 * card shows. If the stored selection is not in a fresh list, a default agent is saved and the
 * caller is notified through onSelected.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.alvevex.kdeconnect.ui.MainActivity

@Composable
fun ChatAgentsSelector(onSelected: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var agents by remember { mutableStateOf<List<OpenClawUiPrefs.Agent>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Read from stored prefs only on first composition; after that, only refresh changes it.
    var selected by remember { mutableStateOf(OpenClawUiPrefs.selectedAgentId(context)) }
    // Read again on every recomposition so the LaunchedEffect below restarts when the stored
    // gateway changes.
    val selectedGateway = OpenClawOperatorPrefs.selectedGatewayId(context)

    fun refresh() {
        // Returning here means a second request while one is loading is dropped, not queued.
        if (busy) return
        busy = true
        status = "Loading agents…"
        scope.launch {
            try {
                val useServerRelay = OpenClawServerRelay.available(context)
                // A profile is only looked up when the relay is unavailable, so the relay always
                // wins over a direct profile.
                val profile = if (useServerRelay) null else OpenClawOperatorClient.selectedProfile(context)
                val list = if (useServerRelay) {
                    // Ping the relay first, then fetch the agent list from it.
                    withContext(Dispatchers.IO) { OpenClawServerRelay.ping(context) }
                    withContext(Dispatchers.IO) { OpenClawServerRelay.agents(context) }
                } else if (profile != null) {
                    withContext(Dispatchers.IO) { OpenClawOperatorClient.agents(context, profile) }
                } else {
                    // If no controller resolves, error() throws; the Throwable catch below turns
                    // its message into the status line.
                    val controller = withContext(Dispatchers.IO) {
                        OpenClawUiPrefs.resolveController(context, "openclaw.agents")
                    } ?: error("No OpenClaw gateway/controller selected. Open Servers to connect Chat + Agents.")
                    val result = withContext(Dispatchers.IO) {
                        ServerControllerRegistry.sendEventAndWait(
                            context,
                            "openclaw.agents",
                            "openclaw.agents",
                            JSONObject(),
                            controller.id,
                            60_000L
                        )
                    }
                    OpenClawUiPrefs.parseAgents(result)
                }
                agents = list
                if (list.isEmpty()) {
                    status = "No agents returned."
                    return@launch
                }
                // A stored id of "x" with returned ids ["a","main"] selects "main"; with ["a","b"]
                // it selects "a". onSelected fires only in this replacement case.
                if (list.none { it.id == selected }) {
                    val first = list.firstOrNull { it.id == "main" } ?: list.first()
                    OpenClawUiPrefs.saveAgent(context, first)
                    selected = first.id
                    onSelected()
                }
                // Counts come from agents, which was just set to list, so they match the returned
                // list.
                status = if (useServerRelay) "Pong · ${agents.size} agents available · server relay" else "${agents.size} agents available"
            } catch (e: OpenClawOperatorClient.PairingRequired) {
                agents = emptyList()
                status = if (e.requestId.isBlank()) "OpenClaw pairing required. Approve it under Servers." else "Approve OpenClaw pairing request ${e.requestId}."
            } catch (t: Throwable) {
                agents = emptyList()
                status = t.message ?: "Could not load agents"
            } finally {
                // Runs after success, after the early return for an empty list, and after either
                // failure, so the button is always re-enabled.
                busy = false
            }
        }
    }

    // The load runs in the remembered scope rather than the effect's own scope, so it keeps going
    // when a key changes. A change that arrives while busy does not start a new load.
    LaunchedEffect(selectedGateway, OpenClawUiPrefs.selectedControllerId(context)) { refresh() }

    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text("AGENTS", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // The label is read from prefs during composition rather than from the
                    // selected state.
                    Text(OpenClawUiPrefs.selectedAgentLabel(context), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                OutlinedButton(onClick = { refresh() }, enabled = !busy) { Text(if (busy) "Loading…" else "Refresh") }
            }
            if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            // With no agents, for example after any failure, the choose button is hidden.
            if (agents.isNotEmpty()) {
                // The click only acts when the context is a MainActivity; in any other context it
                // does nothing.
                OutlinedButton(
                    onClick = { (context as? MainActivity)?.openAgents() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Choose agent (${agents.size})")
                }
            }
        }
    }
}
