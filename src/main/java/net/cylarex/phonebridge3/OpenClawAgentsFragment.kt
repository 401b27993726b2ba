/*
 * Hosts a Compose screen that loads OpenClaw agents, shows them as a selectable list and saves the
 * chosen agent for Chat. AgentsScreen keeps the list, busy flag, status message, source label and
 * selected id in remembered state. It hands refresh getter and setter lambdas over that state, so
 * refresh can update the UI without holding Compose state itself. Refresh runs once on first
 * composition and again on each Refresh tap. The busy flag stops a second load from starting while
 * one is running. After a load, the saved selection is corrected if it no longer matches any
 * returned agent.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.alvevex.kdeconnect.ui.MainActivity
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme
import org.json.JSONObject

/**
 * Builds its whole UI in Compose, with no XML layout.
 */
class OpenClawAgentsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // Inside apply, `context` is the ComposeView's own context, which is the
                // fragment's context passed in just above.
                PhoneBridgeTheme(context) {
                    AgentsScreen()
                }
            }
        }

    @Composable
    private fun AgentsScreen() {
        val context = requireContext()
        val scope = rememberCoroutineScope()
        var agents by remember { mutableStateOf<List<OpenClawUiPrefs.Agent>>(emptyList()) }
        var busy by remember { mutableStateOf(false) }
        var message by remember { mutableStateOf("") }
        var source by remember { mutableStateOf("") }
        // Seeded from the persisted choice, so a previous selection is highlighted before the
        // first load finishes.
        var selectedAgent by remember { mutableStateOf(OpenClawUiPrefs.selectedAgentId(context)) }

        // The Unit key makes this run once while the screen stays in composition. Loads go through
        // the remembered scope, so they are cancelled when the composable leaves.
        LaunchedEffect(Unit) {
            // The getter lambdas read the delegated state each time they are called. This lets
            // refresh see values it set earlier in the same run, such as source.
            refresh(scope, context, { busy }, { busy = it }, { message = it }, { source = it }, { agents = it }, { selectedAgent = it }, { source }, { selectedAgent })
        }

        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedCard(colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("AGENTS", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text("OpenClaw agents", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                        Text("Choose the agent Chat talks to. The list below scrolls independently.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabling the button while busy is a UI hint only; refresh also
                            // checks busy() itself and returns early.
                            OutlinedButton(onClick = { refresh(scope, context, { busy }, { busy = it }, { message = it }, { source = it }, { agents = it }, { selectedAgent = it }, { source }, { selectedAgent }) }, enabled = !busy) { Text(if (busy) "Loading…" else "Refresh") }
                            // Does nothing if the host activity is not a MainActivity.
                            OutlinedButton(onClick = { (activity as? MainActivity)?.openChat() }) { Text("Open Chat") }
                        }
                        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
                // weight(1f) gives the list the height left below the card, so only the list
                // scrolls and the header stays in place.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // LazyColumn requires distinct keys, so two agents with the same id in one
                    // list would fail at layout.
                    items(agents, key = { it.id }) { agent ->
                        val selected = selectedAgent == agent.id
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            tonalElevation = if (selected) 4.dp else 1.dp,
                            color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { OpenClawUiPrefs.saveAgent(context, agent); selectedAgent = agent.id }
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(agent.name, fontWeight = FontWeight.SemiBold)
                                    // Renders, for example, "main · default" for the default agent
                                    // with id main.
                                    Text(buildString {
                                        append(agent.id)
                                        if (agent.isDefault) append(" · default")
                                    }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                    if (agent.model.isNotBlank()) Text(agent.model, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                    // Workspace paths are shown in monospace on a single line, and
                                    // long paths are cut off with an ellipsis.
                                    if (agent.workspace.isNotBlank()) Text(agent.workspace, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                RadioButton(selected = selected, onClick = { OpenClawUiPrefs.saveAgent(context, agent); selectedAgent = agent.id })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers supply every piece of state as a lambda, so the same routine works from
     * LaunchedEffect and from the button.
     */
    internal fun refresh(
        scope: CoroutineScope,
        context: Context,
        busy: () -> Boolean,
        setBusy: (Boolean) -> Unit,
        setMessage: (String) -> Unit,
        setSource: (String) -> Unit,
        setAgents: (List<OpenClawUiPrefs.Agent>) -> Unit,
        setSelected: (String) -> Unit,
        source: () -> String,
        selected: () -> String,
    ) {
        // Ignores the call while a load is running, so two loads never overlap.
        if (busy()) return
        setBusy(true)
        setMessage("Loading agents…")
        // Blocking calls are moved to Dispatchers.IO with withContext, and the setters run back on
        // the scope's own context.
        scope.launch {
            try {
                // Sources are tried in a fixed order: the server relay if available, then a
                // selected operator profile, then a selected controller.
                val useServerRelay = OpenClawServerRelay.available(context)
                val profile = if (useServerRelay) null else OpenClawOperatorClient.selectedProfile(context)
                val agents = if (useServerRelay) {
                    setSource(OpenClawServerRelay.label(context))
                    val pong = withContext(Dispatchers.IO) { OpenClawServerRelay.ping(context) }
                    val loaded = withContext(Dispatchers.IO) { OpenClawServerRelay.agents(context) }
                    setAgents(loaded)
                    // optInt returns -1 when agent_count is missing, which drops the suffix. For
                    // example, an agent_count of 3 gives "Pong · OpenClaw relay healthy · 3
                    // agents".
                    setMessage("Pong · OpenClaw relay healthy" + if (pong.optInt("agent_count", -1) >= 0) " · ${pong.optInt("agent_count")} agents" else "")
                    loaded
                } else if (profile != null) {
                    setSource(profile.name)
                    val loaded = withContext(Dispatchers.IO) { OpenClawOperatorClient.agents(context, profile) }
                    setAgents(loaded)
                    loaded
                } else {
                    // error() throws an IllegalStateException carrying this text. The Throwable
                    // handler below then shows that text as the status message.
                    val target = withContext(Dispatchers.IO) { OpenClawUiPrefs.selectedController(context) } ?: error("No OpenClaw gateway/controller selected. Open Servers to connect Agents.")
                    setSource(target.label)
                    // Sends an empty JSON payload to the chosen controller and waits up to 60,000
                    // ms for the reply, which parseAgents turns into the agent list.
                    val payload = withContext(Dispatchers.IO) { ServerControllerRegistry.sendEventAndWait(context, "openclaw.agents", "openclaw.agents", JSONObject(), target.id, 60_000L) }
                    OpenClawUiPrefs.parseAgents(payload).also { setAgents(it) }
                }
                // On an empty list the current selection is left untouched, and the finally block
                // still clears busy.
                if (agents.isEmpty()) {
                    setMessage("No agents returned by ${source()}.")
                    return@launch
                }
                // If the saved id is not in the new list, the code picks the agent with id "main",
                // or else the first agent. first() cannot throw here, because the empty case has
                // already returned.
                if (agents.none { it.id == selected() }) {
                    val fallback = agents.firstOrNull { it.id == "main" } ?: agents.first()
                    OpenClawUiPrefs.saveAgent(context, fallback)
                    setSelected(fallback.id)
                }
                // Replaces any earlier status text. For example, four agents from a profile show
                // as "4 agents · " followed by the profile name.
                setMessage(if (useServerRelay) "Pong · ${agents.size} agents · ${source()}" else "${agents.size} agents · ${source()}")
            } catch (e: OpenClawOperatorClient.PairingRequired) {
                // This catch must come before the Throwable catch, or the pairing case would get
                // the generic message.
                setAgents(emptyList())
                setMessage(
                    if (e.requestId.isBlank()) "Operator pairing required. Approve the Chat / Agents connection under Servers."
                    else "Operator pairing required · request ${e.requestId}. Approve it on the OpenClaw server, then Refresh."
                )
            } catch (e: Throwable) {
                // Clears the list so agents from a previous source are not shown next to an error.
                setAgents(emptyList())
                setMessage(e.message ?: "Could not load agents")
            } finally {
                // Runs on success, on the early return and on every error, so the Refresh button
                // always becomes usable again.
                setBusy(false)
            }
        }
    }
}
