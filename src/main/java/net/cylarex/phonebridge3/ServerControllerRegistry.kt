/*
 * Calls the paired relay server's per-device endpoints through RelayHttp, taking pairing state and
 * the device ID from RelayPrefs. list and sendEvent each make one request. sendEventAndWait calls
 * sendEvent, then repeatedly polls the controller-event endpoint with the returned event ID until
 * the server marks it complete or a clamped deadline passes. No state is kept between calls.
 */
package net.cylarex.phonebridge3

import android.content.Context
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the controller capabilities installed on the paired server. It lists the available
 * controllers and forwards plugin events to them, optionally polling until the controller
 * reports a result.
 */
object ServerControllerRegistry {
    suspend fun list(context: Context): JSONArray {
        // An unpaired device gets an empty array without any request, and a reply lacking
        // "controllers" also yields an empty array.
        if (!RelayPrefs.paired(context)) return JSONArray()
        return RelayHttp.get(
            context,
            "/api/device/${RelayPrefs.deviceId(context)}/controllers"
        ).optJSONArray("controllers") ?: JSONArray()
    }

    suspend fun sendEvent(
        context: Context,
        capability: String,
        type: String,
        payload: JSONObject = JSONObject(),
        targetSessionId: String? = null
    ): JSONObject {
        if (!RelayPrefs.paired(context)) throw IllegalArgumentException("Server is not paired")
        val body = JSONObject()
            .put("capability", capability)
            .put("type", type)
            .put("payload", payload)
        // A null or blank session ID omits the key entirely rather than sending an empty value.
        if (!targetSessionId.isNullOrBlank()) body.put("target_session_id", targetSessionId)
        return RelayHttp.post(
            context,
            "/api/device/${RelayPrefs.deviceId(context)}/plugin-event",
            body
        )
    }

    suspend fun sendEventAndWait(
        context: Context,
        capability: String,
        type: String,
        payload: JSONObject = JSONObject(),
        targetSessionId: String? = null,
        timeoutMs: Long = 45_000
    ): JSONObject {
        val routed = sendEvent(context, capability, type, payload, targetSessionId)
        if (!routed.optBoolean("routed", false)) {
            throw IllegalStateException(routed.optString("detail", "Controller request was not routed"))
        }
        val eventId = routed.optLong("event_id", 0L)
        // A missing event_id defaults to 0 and fails here with IllegalArgumentException.
        require(eventId > 0) { "Controller request did not return an event ID" }
        val deviceId = RelayPrefs.deviceId(context)
        // The timeout is clamped, so 500 becomes 1,000 ms and 600,000 becomes 240,000 ms.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceIn(1_000, 240_000)
        while (System.currentTimeMillis() < deadline) {
            val poll = RelayHttp.get(
                context,
                "/api/device/$deviceId/controller-event/$eventId",
                readTimeoutMs = 15_000
            )
            if (poll.optBoolean("complete", false)) {
                val result = poll.optJSONObject("result") ?: JSONObject()
                // The failure message prefers result.error, then result.detail, then fixed text.
                if (!poll.optBoolean("ok", false)) {
                    throw IllegalStateException(
                        result.optString("error").ifBlank {
                            result.optString("detail").ifBlank { "OpenClaw controller request failed" }
                        }
                    )
                }
                return result
            }
            // A single poll can take up to 15 s, so the loop may end up to one poll's duration
            // after the deadline.
            delay(250)
        }
        throw IllegalStateException("OpenClaw controller request timed out")
    }
}
