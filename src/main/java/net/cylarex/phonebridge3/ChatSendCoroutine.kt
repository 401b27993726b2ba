/*
 * Runs one chat send as a suspend call, picking the first usable channel: the server relay, then
 * the selected operator profile, then a resolved controller. Network and storage calls run on
 * Dispatchers.IO, while results are written into the shared MutableState fields that the UI reads.
 * Each successful path builds the new history from the optimistic list, sets the status to that
 * channel's label and saves the history again. Failures become either a pairing prompt or an error
 * entry, and the busy flag is cleared at the end whatever happens.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Sends a chat message through the server relay, the selected operator profile or a resolved controller, then updates the chat state.
internal class ChatSendCoroutine(
    private val ctx: Context,
    private val optimistic: List<OpenClawUiPrefs.ChatEntry>,
    private val msg: String,
    private val fragment: OpenClawChatFragment,
    private val historyState: MutableState<List<OpenClawUiPrefs.ChatEntry>>,
    private val statusState: MutableState<String>,
    private val controllerState: MutableState<OpenClawUiPrefs.Controller?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Inside the try, so a failure here propagates to the caller but the finally block
            // still clears the busy flag.
            withContext(Dispatchers.IO) { saveChatHistory(ctx, historyState) }
            // Any exception from the three branches, including the final save, is handled in
            // onFailure below rather than escaping.
            runCatching {
                if (OpenClawServerRelay.available(ctx)) {
                    withContext(Dispatchers.IO) { sendReply(ctx, msg) }.also {
                        // The relay reply text becomes one agent entry appended to the optimistic
                        // list.
                        historyState.value = optimistic + OpenClawUiPrefs.ChatEntry(OpenClawUiPrefs.selectedAgentLabel(ctx), it, user = false)
                        statusState.value = OpenClawServerRelay.label(ctx)
                    }
                } else {
                    val profile = OpenClawOperatorClient.selectedProfile(ctx)
                    if (profile != null) {
                        withContext(Dispatchers.IO) { sendChatMessage(ctx, profile, msg) }.also {
                            // A failed fetch is swallowed to null, so a sent message never fails
                            // just because history could not be refreshed.
                            val remote = runCatching { withContext(Dispatchers.IO) { fetchRemoteHistory(ctx, profile) } }.getOrNull()
                            // Agent entries from the remote history are relabelled with the currently selected agent.
                            val updated = if (remote.isNullOrEmpty()) optimistic + OpenClawUiPrefs.ChatEntry(OpenClawUiPrefs.selectedAgentLabel(ctx), it, user = false)
                            else remote.map { e -> if (e.user) e else e.copy(OpenClawUiPrefs.selectedAgentLabel(ctx)) }
                            historyState.value = updated
                            statusState.value = profile.name
                        }
                    } else {
                        // The error call throws an IllegalStateException, which onFailure turns
                        // into an error entry showing this message.
                        val controller = withContext(Dispatchers.IO) { resolveChatController(ctx) } ?: error("No OpenClaw chat connection is available")
                        controllerState.value = controller
                        // The payload carries the agent id, the message text and the session key.
                        val parts = JSONObject().put("agent", OpenClawUiPrefs.selectedAgentId(ctx)).put("message", msg).put("session_key", OpenClawUiPrefs.sessionKey(ctx))
                        withContext(Dispatchers.IO) { awaitChatEvent(ctx, parts, controller) }.also {
                            // A reply with only blank visible text is replaced by a fixed notice,
                            // so an empty bubble is never shown.
                            val shown = OpenClawUiPrefs.extractVisibleText(it).ifBlank { "OpenClaw replied without displayable conversation text." }
                            historyState.value = optimistic + OpenClawUiPrefs.ChatEntry(OpenClawUiPrefs.selectedAgentLabel(ctx), shown, user = false)
                            statusState.value = controller.label
                        }
                    }
                }
                // Runs only after one of the three branches succeeded.
                withContext(Dispatchers.IO) { saveChatHistory(ctx, historyState) }
            }.onFailure { error ->
                if (error is OpenClawOperatorClient.PairingRequired) {
                    // A pairing failure shows no error entry and does not save, unlike the generic
                    // failure path.
                    historyState.value = optimistic
                    statusState.value = fragment.pairingMessage(error)
                } else {
                    // A null exception message falls back to the same generic text used for the
                    // status.
                    historyState.value = optimistic + OpenClawUiPrefs.ChatEntry("OpenClaw error", error.message ?: "Chat request failed", user = false)
                    withContext(Dispatchers.IO) { saveChatHistory(ctx, historyState) }
                    statusState.value = error.message ?: "Chat request failed"
                }
            }
        } finally {
            // Cleared even when the first save throws outside runCatching.
            busyState.value = false
        }
    }
}
