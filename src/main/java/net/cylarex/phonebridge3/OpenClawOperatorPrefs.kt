package net.cylarex.phonebridge3

import android.content.Context
import org.json.JSONObject

/**
 * The operator's side (Chat and Agents) of what OpenClawNodePrefs keeps for the node: the gateway
 * reached directly, the device token that gateway issued to the operator role, and the last
 * connect outcome. The operator uses the gateway the phone node is enabled on, so it needs no
 * profile list of its own.
 */
object OpenClawOperatorPrefs {
    private const val PREFS = "openclaw_operator_v1"
    private const val TOKEN_PREFIX = "token_"
    private const val STATUS_PREFIX = "status_"

    data class Status(val state: String, val message: String, val requestId: String = "")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun selectedGateway(context: Context): OpenClawNodePrefs.Profile? = OpenClawNodePrefs.profiles(context).firstOrNull { it.enabled }

    fun selectedGatewayId(context: Context): String = selectedGateway(context)?.id.orEmpty()

    // Kept apart from the node's device token: the gateway pairs each role separately.
    fun token(context: Context, profileId: String): String = prefs(context).getString(TOKEN_PREFIX + profileId, "") ?: ""

    fun saveToken(context: Context, profileId: String, token: String) {
        prefs(context).edit().putString(TOKEN_PREFIX + profileId, token).apply()
    }

    fun setStatus(context: Context, profileId: String, status: Status) {
        val value = JSONObject().put("state", status.state).put("message", status.message)
            .put("request_id", status.requestId)
        prefs(context).edit().putString(STATUS_PREFIX + profileId, value.toString()).apply()
    }
}
