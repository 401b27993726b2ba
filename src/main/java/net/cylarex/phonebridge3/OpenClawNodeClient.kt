package net.cylarex.phonebridge3

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class OpenClawNodeClient(
    context: Context,
    private var profile: OpenClawNodePrefs.Profile,
    private val scope: CoroutineScope,
    private val onStatusChanged: () -> Unit
) {
    companion object {
        private val HTTP = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val app = context.applicationContext
    private val identity = OpenClawNodeIdentity.loadOrCreate(app)
    @Volatile private var socket: WebSocket? = null
    private var stopped = false
    private var pausedForPairing = false
    private var backoffMs = 1000L
    private var connectRequestId = ""
    private var reconnectJob: Job? = null

    fun start() {
        stopped = false
        pausedForPairing = false
        reconnectJob?.cancel()
        connect()
    }

    fun retryAfterApproval() {
        pausedForPairing = false
        backoffMs = 1000L
        OpenClawNodePrefs.setStatus(app, profile.id, OpenClawNodePrefs.Status("connecting", "Retrying after approval"))
        // Drops the old transport immediately instead of waiting for a close handshake. It is
        // cleared first, so its failure callback finds it replaced and schedules nothing.
        socket.also { socket = null }?.cancel()
        connect()
    }

    fun stop() {
        stopped = true
        reconnectJob?.cancel()
        reconnectJob = null
        socket?.close(1000, "PhoneBridge node stopped")
        socket = null
        // A default Status is stored, replacing any error or pairing state.
        OpenClawNodePrefs.setStatus(app, profile.id, OpenClawNodePrefs.Status())
        onStatusChanged()
    }

    private fun connect() {
        if (stopped || pausedForPairing || !profile.enabled) return
        // Uses the stored profile so edits made while disconnected take effect. Nothing happens if
        // the profile no longer exists.
        profile = OpenClawNodePrefs.profiles(app).firstOrNull { it.id == profile.id } ?: return
        update("connecting", "Connecting to ${profile.url}")
        val request = Request.Builder().url(profile.url).build()
        socket = HTTP.newWebSocket(request, Listener())
    }

    private fun scheduleReconnect(message: String) {
        if (stopped || pausedForPairing || !profile.enabled) return
        update("reconnecting", message)
        reconnectJob?.cancel()
        // Cancelling first keeps at most one reconnect pending.
        reconnectJob = scope.launch {
            // Wait the current backoff; the next attempt waits twice as long, capped at 30 s.
            val delayMs = backoffMs
            // Starting from 1 s, successive waits are 1, 2, 4, 8, 16, then 30 s from then on,
            // until a successful connect resets it.
            backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
            delay(delayMs)
            connect()
        }
    }

    private fun update(state: String, message: String = "", requestId: String = "") {
        OpenClawNodePrefs.setStatus(
            app,
            profile.id,
            OpenClawNodePrefs.Status(state, message, requestId)
        )
        onStatusChanged()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            update("connecting", "Connected transport · waiting for OpenClaw challenge")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON objects are dropped silently.
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (frame.optString("type")) {
                "event" -> handleEvent(webSocket, frame)
                "res" -> handleResponse(webSocket, frame)
            }
        }

        // A socket already replaced or dropped by retry, stop or start schedules nothing.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (stopped || pausedForPairing || webSocket !== socket) return
            scheduleReconnect("Disconnected${if (reason.isBlank()) "" else ": $reason"}")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!stopped && !pausedForPairing && webSocket === socket) {
                scheduleReconnect(t.message ?: "Connection failed")
            }
        }
    }

    private fun handleEvent(webSocket: WebSocket, frame: JSONObject) {
        when (frame.optString("event")) {
            "connect.challenge" -> {
                val nonce = frame.optJSONObject("payload")?.optString("nonce")?.trim().orEmpty()
                if (nonce.isBlank()) {
                    update("error", "OpenClaw challenge did not contain a nonce")
                    // 1008 is the WebSocket policy-violation close code. No reconnect is blocked
                    // here, so onClosed will schedule one.
                    webSocket.close(1008, "missing nonce")
                } else {
                    sendConnect(webSocket, nonce)
                }
            }
            "node.invoke.request" -> {
                val payload = frame.optJSONObject("payload") ?: return
                // Runs off the listener callback so a slow command does not hold up later frames.
                scope.launch { handleInvoke(webSocket, payload) }
            }
            "tick" -> {
                // A tick only refreshes a status that is already "connected". It never promotes a
                // connecting or error state.
                if (OpenClawNodePrefs.status(app, profile.id).state == "connected") {
                    update("connected", "Native OpenClaw node connected")
                }
            }
        }
    }

    private fun handleResponse(webSocket: WebSocket, frame: JSONObject) {
        val id = frame.optString("id")
        // Only the response to the pending connect request is handled. Invoke-result responses
        // carry ids that are never stored, so they are ignored. The blank check stops an id-less
        // frame from matching while no connect is pending.
        if (id != connectRequestId || id.isBlank()) return
        // Cleared before use so a repeated response with the same id is ignored.
        connectRequestId = ""
        if (frame.optBoolean("ok", false)) {
            val payload = frame.optJSONObject("payload") ?: JSONObject()
            val deviceToken = payload.optJSONObject("auth")?.optString("deviceToken").orEmpty()
            if (deviceToken.isNotBlank()) {
                OpenClawNodePrefs.setDeviceToken(app, profile.id, deviceToken)
                profile = profile.copy(deviceToken = deviceToken)
            }
            // A successful handshake resets the backoff, so the next outage starts again at 1 s.
            backoffMs = 1000L
            pausedForPairing = false
            update("connected", "Native OpenClaw node connected")
        } else {
            val error = frame.optJSONObject("error") ?: JSONObject()
            val details = error.optJSONObject("details") ?: JSONObject()
            val code = details.optString("code", error.optString("code"))
            val requestId = details.optString("requestId", details.optString("request_id"))
            val message = error.optString("message", "OpenClaw connection rejected")
            // Treated as pairing if the code matches in any case, or if the message merely
            // mentions "pair".
            val pairingLike = code.equals("PAIRING_REQUIRED", true) || message.contains("pair", true)
            if (pairingLike) {
                // While set, onClosed and onFailure do not reconnect. Only start() or
                // retryAfterApproval() clears it.
                pausedForPairing = true
                update(
                    "pairing_required",
                    if (requestId.isBlank()) "Approve this phone in OpenClaw, then tap Retry"
                    else "Approve pending OpenClaw node request $requestId",
                    requestId
                )
                // Closed normally. pausedForPairing was set first, so onClosed does not schedule a
                // reconnect.
                webSocket.close(1000, "pairing approval required")
            } else {
                update("error", message)
                webSocket.close(1008, "connect rejected")
            }
        }
    }

    private fun sendConnect(webSocket: WebSocket, nonce: String) {
        // Re-read so a device token saved since connect() is used. If the profile was removed, the
        // in-memory one is kept.
        profile = OpenClawNodePrefs.profiles(app).firstOrNull { it.id == profile.id } ?: profile
        val signedAt = System.currentTimeMillis()
        val platform = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        // Follows the same order as the auth block below: device token, then gateway token.
        // Password auth signs an empty token field.
        val tokenForSignature = when {
            profile.deviceToken.isNotBlank() -> profile.deviceToken
            profile.gatewayToken.isNotBlank() -> profile.gatewayToken
            else -> ""
        }
        // Fields signed with the device identity key, joined with '|'.
        val payload = listOf(
            "v3",
            identity.deviceId,
            "node-host",
            "node",
            "node",
            "",
            signedAt.toString(),
            tokenForSignature,
            nonce,
            platform.trim().lowercase(Locale.ROOT),
            "android"
        ).joinToString("|")

        val auth = JSONObject()
        when {
            profile.deviceToken.isNotBlank() -> {
                auth.put("token", profile.deviceToken)
                auth.put("deviceToken", profile.deviceToken)
            }
            profile.gatewayToken.isNotBlank() -> auth.put("token", profile.gatewayToken)
            profile.password.isNotBlank() -> auth.put("password", profile.password)
        }

        val currentPermissions = RelayCommandProcessor.permissions(app)
        val permissions = JSONObject()
        val keys = currentPermissions.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            permissions.put(key, currentPermissions.optBoolean(key, false))
        }

        val params = JSONObject()
            .put("minProtocol", 4)
            .put("maxProtocol", 4)
            .put("client", JSONObject()
                .put("id", "node-host")
                .put("displayName", profile.displayName)
                .put("version", "1.0.37")
                .put("platform", platform)
                .put("deviceFamily", "android")
                .put("mode", "node")
                .put("instanceId", identity.deviceId))
            .put("caps", JSONArray(OpenClawNodeCommandDispatcher.capabilities))
            .put("commands", JSONArray(OpenClawNodeCommandDispatcher.commands))
            .put("permissions", permissions)
            .put("role", "node")
            .put("scopes", JSONArray())
            .put("device", JSONObject()
                .put("id", identity.deviceId)
                .put("publicKey", identity.publicKey)
                .put("signature", identity.sign(payload))
                .put("signedAt", signedAt)
                .put("nonce", nonce))
        // With no credential at all, the "auth" field is left out rather than sent empty.
        if (auth.length() > 0) params.put("auth", auth)
        connectRequestId = sendRequest(webSocket, "connect", params)
    }

    private suspend fun handleInvoke(webSocket: WebSocket, payload: JSONObject) {
        val id = payload.optString("id")
        val nodeId = payload.optString("nodeId")
        val command = payload.optString("command")
        if (id.isBlank()) return
        // A blank nodeId is accepted; only a different non-blank id is rejected.
        if (nodeId.isNotBlank() && nodeId != identity.deviceId) {
            sendInvokeResult(webSocket, id, false, null, "INVALID_REQUEST", "nodeId mismatch")
            return
        }
        val params = runCatching {
            val raw = payload.optString("paramsJSON")
            // A missing key gives "", and a JSON null gives "null". Both mean no parameters.
            if (raw.isNullOrBlank() || raw == "null") JSONObject() else JSONObject(raw)
        }.getOrElse {
            sendInvokeResult(webSocket, id, false, null, "INVALID_REQUEST", "Invalid paramsJSON")
            return
        }
        // SecurityException and IllegalArgumentException must stay ahead of the Throwable catch,
        // or they would be reported as INTERNAL.
        try {
            val result = OpenClawNodeCommandDispatcher.dispatch(app, command, params)
            sendInvokeResult(webSocket, id, true, result, null, null)
        } catch (t: SecurityException) {
            sendInvokeResult(
                webSocket,
                id,
                false,
                null,
                "PERMISSION_DENIED",
                t.message ?: "Android permission denied"
            )
        } catch (t: IllegalArgumentException) {
            sendInvokeResult(webSocket, id, false, null, "INVALID_REQUEST", t.message ?: "Invalid request")
        } catch (t: Throwable) {
            sendInvokeResult(
                webSocket,
                id,
                false,
                null,
                "INTERNAL",
                t.message ?: "PhoneBridge command failed"
            )
        }
    }

    private fun sendInvokeResult(
        webSocket: WebSocket,
        invokeId: String,
        ok: Boolean,
        result: JSONObject?,
        code: String?,
        message: String?
    ) {
        val params = JSONObject()
            .put("id", invokeId)
            .put("nodeId", identity.deviceId)
            .put("ok", ok)
        // The result travels as a JSON string, not a nested object. It is omitted on success when
        // the dispatcher returns null.
        if (ok && result != null) params.put("payloadJSON", result.toString())
        // Failures always carry an error object, with defaults filled in when code or message is
        // null.
        if (!ok) params.put("error", JSONObject()
            .put("code", code ?: "INTERNAL")
            .put("message", message ?: "Command failed"))
        // A socket that closed while the command ran cannot take the result; it is dropped rather
        // than thrown out of the invoke coroutine.
        runCatching { sendRequest(webSocket, "node.invoke.result", params) }
    }

    private fun sendRequest(webSocket: WebSocket, method: String, params: JSONObject): String {
        val id = UUID.randomUUID().toString()
        val frame = JSONObject()
            .put("type", "req")
            .put("id", id)
            .put("method", method)
            .put("params", params)
        // send() returns false once the socket is closing or closed, so the caller gets an
        // exception instead of a silently lost frame.
        if (!webSocket.send(frame.toString())) {
            throw IllegalStateException("OpenClaw WebSocket is not writable")
        }
        return id
    }
}
