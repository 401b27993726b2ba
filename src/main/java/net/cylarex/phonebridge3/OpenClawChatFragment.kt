/*
 * Shows the OpenClaw chat in a fragment whose whole view is a ComposeView. ChatScreen keeps its
 * state in remembered MutableState holders (busy flag, history, status line, draft, controller,
 * direct profile, agent label) and hands them to helpers that write them from coroutines on the
 * remembered scope. chatScreenRefreshHistory runs on first composition and on Refresh and calls
 * refreshHistory; send appends the user's message at once and launches ChatSendCoroutine for the
 * reply. Both set busy before launching, which disables Send and Refresh, and each change in the
 * history's size scrolls the list to its last entry.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

class OpenClawChatFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                PhoneBridgeTheme(context) {
                    ChatScreen()
                }
            }
        }

    /** The status line for a gateway that wants this phone approved; the request id is what to approve. */
    fun pairingMessage(e: OpenClawOperatorClient.PairingRequired): String =
        if (e.requestId.isBlank()) "OpenClaw pairing required. Approve the Chat / Agents connection under Servers."
        else "OpenClaw pairing required · request ${e.requestId}. Approve it on the OpenClaw server, then Refresh chat."

    @Composable
    private fun ChatScreen() {
        val ctx = requireContext()
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        // Each holder is remembered, so it lives across recompositions but starts again from these
        // values when a new view and composition are made.
        val busy = remember { mutableStateOf(false) }
        val directProfile = remember { mutableStateOf<OpenClawNodePrefs.Profile?>(null) }
        val agentLabel = remember { mutableStateOf(OpenClawUiPrefs.selectedAgentLabel(ctx)) }
        val controller = remember { mutableStateOf<OpenClawUiPrefs.Controller?>(null) }
        val history = remember { mutableStateOf<List<OpenClawUiPrefs.ChatEntry>>(emptyList()) }
        val status = remember { mutableStateOf("") }
        val draft = remember { mutableStateOf("") }
        // One lambda serves the first load and the Refresh button, so both go through the same
        // busy marking and the same refreshHistory call with these holders.
        val refresh = { chatScreenRefreshHistory(scope, busy, ctx, this, directProfile, agentLabel, controller, history, status) }

        LaunchedEffect(Unit) { refresh() }
        // Keyed on the size, so each new entry (the optimistic one, then the reply) is scrolled to.
        LaunchedEffect(history.value.size) { scrollToLastEntry(listState, history) }

        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A fallback agent chosen by the selector changes the label replies are shown under.
                ChatAgentsSelector(onSelected = { agentLabel.value = OpenClawUiPrefs.selectedAgentLabel(ctx) })
                if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // weight(1f) gives the list whatever height the status line, the text field and
                // the button row leave, so those stay on screen as the history grows.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The placeholder is added only for an empty history, and items over an empty
                    // list adds nothing, so the list then shows exactly one item.
                    if (history.value.isEmpty()) item(content = ComposableSingletonsOpenClawChatFragment.noMessagesItem)
                    items(history.value) { entry ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp)) {
                                // User entries always read You; others use the agent name stored
                                // on the entry, not the currently selected label.
                                Text(if (entry.user) "You" else entry.agentName, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text(entry.text)
                            }
                        }
                    }
                }
                OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(), label = { Text("Message ${agentLabel.value}") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The draft must be non-blank and send trims it, so a message is never empty:
                    // a draft of "  hi " is sent as "hi".
                    Button(onClick = { send(scope, ctx, draft, history, status, controller, busy) }, enabled = !busy.value && draft.value.isNotBlank()) {
                        Text(if (busy.value) "Working…" else "Send")
                    }
                    OutlinedButton(onClick = refresh, enabled = !busy.value, content = ComposableSingletonsOpenClawChatFragment.refreshChatLabel)
                }
            }
        }
    }

    /** Shows the message at once (the optimistic history), then ChatSendCoroutine adds the reply or the error. */
    private fun send(
        scope: CoroutineScope,
        ctx: Context,
        draft: MutableState<String>,
        history: MutableState<List<OpenClawUiPrefs.ChatEntry>>,
        status: MutableState<String>,
        controller: MutableState<OpenClawUiPrefs.Controller?>,
        busy: MutableState<Boolean>,
    ) {
        val msg = draft.value.trim()
        // Cleared before the launch, so the field empties as soon as Send is tapped, while the
        // reply is still awaited.
        draft.value = ""
        busy.value = true
        status.value = "Sending…"
        // A new list is built rather than the old one changed, so the holder sees a new value: a
        // history of 2 entries becomes 3, which also triggers the scroll effect.
        val optimistic = history.value + OpenClawUiPrefs.ChatEntry("You", msg, user = true)
        history.value = optimistic
        // ChatSendCoroutine is built with the optimistic list and the holders, then invoked with
        // the launched coroutine's scope; scope comes from rememberCoroutineScope, so the work is
        // cancelled when ChatScreen leaves the composition.
        scope.launch { ChatSendCoroutine(ctx, optimistic, msg, this@OpenClawChatFragment, history, status, controller, busy)(this) }
    }

    companion object {
        /** Marks busy at once, so Send and Refresh stay disabled until refreshHistory clears it. */
        fun chatScreenRefreshHistory(
            scope: CoroutineScope,
            busy: MutableState<Boolean>,
            ctx: Context,
            fragment: OpenClawChatFragment,
            directProfile: MutableState<OpenClawNodePrefs.Profile?>,
            agentLabel: MutableState<String>,
            controller: MutableState<OpenClawUiPrefs.Controller?>,
            history: MutableState<List<OpenClawUiPrefs.ChatEntry>>,
            status: MutableState<String>,
        ) {
            busy.value = true
            // refreshHistory is a member of the fragment, which is why the caller passes the
            // fragment in along with the holders it fills.
            scope.launch { fragment.refreshHistory(ctx, directProfile, agentLabel, controller, history, status, busy) }
        }
    }
}
