package net.cylarex.phonebridge3

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Chat and Agents through the paired PhoneBridge server: the server routes each openclaw.* event to
 * a controller that offers it, so the phone needs no route to the gateway (no Tailscale). It is
 * the path while a server is paired and no particular controller was chosen under Servers.
 */
object OpenClawServerRelay {
    fun available(context: Context): Boolean =
        RelayPrefs.paired(context) && OpenClawUiPrefs.selectedControllerId(context).isBlank()

    fun label(context: Context): String = "${RelayPrefs.activeProfile(context)?.name ?: "PhoneBridge Server"} relay"

    /** The relay's health check; its answer carries "agent_count" when the controller knows it. */
    suspend fun ping(context: Context): JSONObject =
        ServerControllerRegistry.sendEventAndWait(context, "openclaw.agents", "openclaw.ping", JSONObject(), null, 60_000L)

    suspend fun agents(context: Context): List<OpenClawUiPrefs.Agent> = OpenClawUiPrefs.parseAgents(
        ServerControllerRegistry.sendEventAndWait(context, "openclaw.agents", "openclaw.agents", JSONObject(), null, 60_000L),
    )

    /** Blocking (sendReply is called on an IO thread); the wait matches the controller path's four minutes. */
    fun sendChat(context: Context, agentId: String, message: String, sessionKey: String): String = runBlocking {
        val payload = JSONObject().put("agent", agentId).put("message", message).put("session_key", sessionKey)
        OpenClawUiPrefs.extractVisibleText(
            ServerControllerRegistry.sendEventAndWait(context, "openclaw.chat", "openclaw.chat", payload, null, 240_000L),
        )
    }

    // The relay keeps no history on the server: the phone's stored copy is the conversation.
    suspend fun localHistory(context: Context): List<OpenClawUiPrefs.ChatEntry> = loadChatHistory(context)

    suspend fun remoteHistory(context: Context, profile: OpenClawNodePrefs.Profile): List<OpenClawUiPrefs.ChatEntry> =
        fetchRemoteHistory(context, profile)

    fun syncHistory(context: Context, entries: List<OpenClawUiPrefs.ChatEntry>) = OpenClawUiPrefs.saveHistory(context, entries)
}
