package net.cylarex.phonebridge3

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * What Chat and Agents keep between starts (the chosen agent, the chosen server controller, the
 * local chat history), and the reading of what gateways and controllers answer, shared by every
 * path so each shows the same agents and entries.
 */
object OpenClawUiPrefs {
    private const val PREFS = "openclaw_ui_v1"
    private const val AGENT_ID = "agent_id"
    private const val AGENT_LABEL = "agent_label"
    private const val CONTROLLER_ID = "controller_id"
    private const val CONTROLLER_LABEL = "controller_label"
    private const val HISTORY = "chat_history"
    private const val DEFAULT_AGENT = "main"

    data class Agent(
        val id: String,
        val name: String,
        val label: String,
        val model: String,
        val workspace: String,
        val isDefault: Boolean,
    )

    data class Controller(val id: String, val label: String)

    data class ChatEntry(val agentName: String, val text: String, val user: Boolean)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // "main" until an agent is chosen: the agent every gateway has, and the one the fallbacks pick.
    fun selectedAgentId(context: Context): String = prefs(context).getString(AGENT_ID, null) ?: DEFAULT_AGENT

    fun selectedAgentLabel(context: Context): String = prefs(context).getString(AGENT_LABEL, null) ?: selectedAgentId(context)

    fun saveAgent(context: Context, agent: Agent) {
        prefs(context).edit().putString(AGENT_ID, agent.id).putString(AGENT_LABEL, agent.label).apply()
    }

    fun selectedControllerId(context: Context): String = prefs(context).getString(CONTROLLER_ID, "") ?: ""

    fun selectedController(context: Context): Controller? {
        val id = selectedControllerId(context).ifBlank { return null }
        return Controller(id, prefs(context).getString(CONTROLLER_LABEL, "").orEmpty().ifBlank { id })
    }

    /**
     * null forgets the choice, as pairing another server does; with none chosen Chat and Agents
     * go through the server relay.
     */
    fun saveController(context: Context, controller: Controller?) {
        prefs(context).edit().putString(CONTROLLER_ID, controller?.id.orEmpty()).putString(CONTROLLER_LABEL, controller?.label.orEmpty()).apply()
    }

    suspend fun controllers(context: Context): List<Controller> = offering(context, null)

    /** The chosen controller when it offers capability, else the first that does; null if none does. */
    suspend fun resolveController(context: Context, capability: String): Controller? {
        val offering = offering(context, capability)
        return offering.firstOrNull { it.id == selectedControllerId(context) } ?: offering.firstOrNull()
    }

    private suspend fun offering(context: Context, capability: String?): List<Controller> {
        val list = ServerControllerRegistry.list(context)
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            .filter { capability == null || strings(it.optJSONArray("capabilities")).contains(capability) }
            .map { Controller(it.optString("session_id").ifBlank { it.optString("id") }, it.optString("label").ifBlank { it.optString("id") }) }
    }

    private fun strings(array: JSONArray?): List<String> = List(array?.length() ?: 0) { array!!.optString(it) }

    /**
     * Takes the agents.list payload, as the gateway or a controller answers it: {"agents":[...],
     * "defaultId"} or the bare array. Entries without an id are dropped, since ids key the list.
     */
    fun parseAgents(value: Any?): List<Agent> {
        val root = value as? JSONObject
        val array = root?.optJSONArray("agents") ?: value as? JSONArray ?: return emptyList()
        val defaultId = root?.optString("defaultId").orEmpty()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.filter { it.optString("id").isNotBlank() }.map { item ->
            val id = item.optString("id")
            val identity = item.optJSONObject("identity") ?: JSONObject()
            val name = item.optString("name").ifBlank { identity.optString("name") }.ifBlank { id }
            Agent(
                id = id,
                name = name,
                // The emoji a gateway gives an agent leads its label, as the gateway's own UI shows it.
                label = listOf(identity.optString("emoji"), name).filter { it.isNotBlank() }.joinToString(" "),
                model = item.optString("model"),
                workspace = item.optString("workspace"),
                isDefault = item.optBoolean("default", id == defaultId),
            )
        }
    }

    /**
     * Takes the chat.history payload ({"messages":[...]} or the bare array). Only user and
     * assistant turns with visible text are kept; tool calls and empty turns are not conversation.
     */
    fun parseHistory(value: Any?): List<ChatEntry> {
        val array = (value as? JSONObject)?.optJSONArray("messages") ?: value as? JSONArray ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { message ->
            val role = message.optString("role")
            val text = extractVisibleText(message)
            if (role !in setOf("user", "assistant") || text.isBlank()) null
            else ChatEntry(if (role == "user") "You" else "OpenClaw", text, user = role == "user")
        }
    }

    /**
     * The text a person would read in a reply or message: a plain "text"/"reply" string, or the
     * "text" parts of its content (thinking and tool parts are left out), joined by newlines.
     */
    fun extractVisibleText(value: JSONObject): String {
        for (key in listOf("text", "reply")) (value.opt(key) as? String)?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        return when (val content = value.opt("content") ?: value.opt("message")) {
            is String -> content.trim()
            is JSONObject -> extractVisibleText(content)
            is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it) }
                .filter { it.optString("type", "text") == "text" }
                .joinToString("\n") { it.optString("text").trim() }.trim()
            else -> ""
        }
    }

    /** One session per agent, so switching agents does not mix their conversations on the gateway. */
    fun sessionKey(context: Context): String = "agent:${selectedAgentId(context)}:phonebridge"

    fun history(context: Context): List<ChatEntry> {
        val array = runCatching { JSONArray(prefs(context).getString(HISTORY, "[]") ?: "[]") }.getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            ChatEntry(it.optString("agent"), it.optString("text"), it.optBoolean("user"))
        }
    }

    fun saveHistory(context: Context, entries: List<ChatEntry>) {
        val array = JSONArray()
        entries.forEach { array.put(JSONObject().put("agent", it.agentName).put("text", it.text).put("user", it.user)) }
        prefs(context).edit().putString(HISTORY, array.toString()).apply()
    }
}
