/*
 * Reloads the chat screen's state from one of three sources: the server relay if it is available,
 * else a selected direct profile's remote history, else a resolved controller with locally loaded
 * history. Results go into the Compose state holders the caller passes in. Blocking calls run on
 * Dispatchers.IO. Any exception becomes the status text, and busy is reset in every case.
 */
package net.cylarex.phonebridge3

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OpenClawChatFragment.refreshHistory(
    ctx: Context,
    directProfile: MutableState<OpenClawNodePrefs.Profile?>,
    agentLabel: MutableState<String>,
    controller: MutableState<OpenClawUiPrefs.Controller?>,
    history: MutableState<List<OpenClawUiPrefs.ChatEntry>>,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val relayAvailable = OpenClawServerRelay.available(ctx)
        // The relay takes priority: when it is available, no profile is looked up and
        // directProfile is cleared to null.
        val directProfileValue = if (relayAvailable) null else OpenClawOperatorClient.selectedProfile(ctx)
        directProfile.value = directProfileValue
        agentLabel.value = OpenClawUiPrefs.selectedAgentLabel(ctx)
        if (relayAvailable) {
            controller.value = null
            val pong = withContext(Dispatchers.IO) { pingServer(ctx) }
            history.value = withContext(Dispatchers.IO) { OpenClawServerRelay.localHistory(ctx) }
            // The -1 default marks a missing agent_count, so the agent suffix is added only for
            // counts of zero or more.
            val agentCount = pong.optInt("agent_count", -1)
            status.value = "Pong · ${OpenClawServerRelay.label(ctx)} · no Tailscale required" + if (agentCount >= 0) " · $agentCount agents" else ""
            return
        }
        if (directProfileValue != null) {
            val remote = withContext(Dispatchers.IO) { OpenClawServerRelay.remoteHistory(ctx, directProfileValue) }
            // Replies from the agent are shown under the currently selected agent label.
            history.value = remote.map { entry ->
                if (entry.user) entry else entry.copy(agentName = agentLabel.value)
            }
            // The relabelled list, not the raw remote one, is what gets passed to syncHistory.
            withContext(Dispatchers.IO) { OpenClawServerRelay.syncHistory(ctx, history.value) }
            status.value = "${directProfileValue.name} · ${history.value.size} messages"
        } else {
            controller.value = withContext(Dispatchers.IO) { resolveChatTarget(ctx) }
            history.value = withContext(Dispatchers.IO) { loadChatHistory(ctx) }
            status.value = if (controller.value == null) "No OpenClaw gateway/controller selected. Open Servers to connect Chat." else "Controller: ${controller.value?.label}"
        }
    } catch (e: OpenClawOperatorClient.PairingRequired) {
        // This catch comes before the Throwable catch, so pairing failures get their own message.
        status.value = pairingMessage(e)
    } catch (t: Throwable) {
        status.value = t.message ?: "Could not refresh chat"
    } finally {
        // This runs after success, after the relay branch's early return and after any caught
        // exception.
        busy.value = false
    }
}
