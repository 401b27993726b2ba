// Stands in for an OpenClaw gateway (WebSocket control plane) as the app's node and operator
// clients speak it: signed connect, device pairing, agents and chat for operators, node invokes.
// Test source only; never shipped.
package stubs

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * In-process OpenClaw gateway on ws://127.0.0.1:PORT (Java-WebSocket server, state in memory).
 *
 * Kotlin API:
 * - `OpenClawGatewayStub(port = 0, gatewayToken = null, password = null).start()`, `stop()`,
 *   `url` ("ws://127.0.0.1:PORT"). With gatewayToken/password set, a connect without a valid
 *   device token must carry auth.token / auth.password matching one of them.
 * - Pairing: a signed connect from a device not yet approved answers error
 *   {code:"NOT_PAIRED", message:"pairing required", details:{code:"PAIRING_REQUIRED", requestId}}
 *   and closes. `approveAll` (var) approves every device on connect; `approve(requestId): Boolean`;
 *   `pendingRequests(): List<JSONObject>` ({requestId,deviceId,role,displayName,platform});
 *   `awaitPairingRequest(timeoutMs = 10_000): String?` (a pending request id). Once approved,
 *   hello-ok carries auth.deviceToken (per device and role); `deviceToken(deviceId, role)`.
 * - The connect signature is checked for real: device.id must be the hex SHA-256 of the raw
 *   Ed25519 public key (base64url), the nonce the one challenged on this socket, and the signature
 *   (base64url) must verify over
 *   "v3|deviceId|client.id|client.mode|role|scopes,joined|signedAt|token|nonce|platform|deviceFamily"
 *   (platform and deviceFamily trimmed, lowercase; token = auth.deviceToken, else auth.token, else "").
 * - Operator (role "operator"): agents.list -> {defaultId, mainKey:"main", agents:[{id,name,model,
 *   workspace,default,identity:{name}}]}; chat.history {sessionKey,limit} -> {sessionKey, messages:
 *   [{role:"user"|"assistant", content:[{type:"text",text}], timestamp}]}; chat.send {sessionKey,
 *   message, idempotencyKey} -> {runId, status:"started"}, then the agent appends "echo: <message>"
 *   to that session's history and a "chat" event (state "final") goes to operator sockets;
 *   `agentReplies` (var, default true) set false keeps the agent silent.
 *   `addAgent(id, name, model = "", workspace = "", default = false)` (one agent "main" exists);
 *   `history(sessionKey): List<JSONObject>`.
 * - Nodes (role "node"): `nodes(): List<JSONObject>` ({nodeId,displayName,platform,caps,commands,
 *   permissions}); `awaitNode(timeoutMs = 10_000): String?`; `invokeNode(nodeId: String?, command,
 *   params = JSONObject(), timeoutMs = 15_000): JSONObject` sends event node.invoke.request
 *   {id,nodeId,command,paramsJSON,timeoutMs} to that node (null = first connected) and returns the
 *   params of the node's node.invoke.result ({id,nodeId,ok,payloadJSON | error:{code,message}}); on
 *   timeout it returns ok:false with error code "TIMEOUT".
 * - Errors: `failNext(method, message = "$method failed")` makes the next request of that method
 *   (including "connect") answer error {code:"UNAVAILABLE", message}.
 * - `tickIntervalMs` (default 15 000): tick events to connected sockets.
 *
 * Command line: `main([port] [--token T] [--password P] [--approve-all])`, then type on stdin:
 * `pending`, `approve <requestId>`, `nodes`, `invoke <command> [paramsJson]`, `history <sessionKey>`.
 */
class OpenClawGatewayStub(
    private val requestedPort: Int = 0,
    private val gatewayToken: String? = null,
    private val password: String? = null,
) {
    private class Conn(val nonce: String) {
        var role = ""
        var deviceId = ""
        var scopes = emptyList<String>()
        var client = JSONObject()
        var params = JSONObject()
        val connected get() = role.isNotEmpty()
    }

    private class Agent(val id: String, val name: String, val model: String, val workspace: String)

    private val random = SecureRandom()
    private val state = Any()
    private val approved = HashSet<String>()
    private val pending = LinkedHashMap<String, JSONObject>()
    private val tokens = HashMap<String, String>()
    private val agents = LinkedHashMap<String, Agent>().apply { put("main", Agent("main", "Main", "stand-in/echo", "~/.openclaw/workspace")) }
    private var defaultAgent = "main"
    private val sessions = HashMap<String, MutableList<JSONObject>>()
    private val runs = HashMap<String, String>()
    private val failures = ArrayList<Pair<String, String>>()
    private val invokes = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    private val workers = Executors.newScheduledThreadPool(2) { r -> Thread(r, "openclaw-stub").apply { isDaemon = true } }
    private var server: WebSocketServer? = null

    @Volatile var approveAll = false
    @Volatile var agentReplies = true
    @Volatile var tickIntervalMs = 15_000L

    val url: String get() = "ws://127.0.0.1:${checkNotNull(server) { "not started" }.port}"

    fun start(): OpenClawGatewayStub {
        val started = CountDownLatch(1)
        var failure: Exception? = null
        val ws = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                val nonce = hex(16)
                conn.setAttachment(Conn(nonce))
                conn.send(event("connect.challenge", JSONObject().put("nonce", nonce).put("ts", System.currentTimeMillis())))
            }
            override fun onMessage(conn: WebSocket, message: String) = receive(conn, message)
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onError(conn: WebSocket?, ex: Exception) {
                if (conn == null) failure = ex.also { started.countDown() }
            }
        }
        ws.isReuseAddr = true
        ws.isDaemon = true
        ws.start()
        check(started.await(10, TimeUnit.SECONDS) && failure == null) { "gateway did not start: $failure" }
        server = ws
        workers.scheduleWithFixedDelay({
            val tick = event("tick", JSONObject().put("ts", System.currentTimeMillis()))
            sockets().filter { it.getAttachment<Conn>()?.connected == true }.forEach { runCatching { it.send(tick) } }
        }, tickIntervalMs, tickIntervalMs, TimeUnit.MILLISECONDS)
        return this
    }

    fun stop() {
        workers.shutdownNow()
        server?.stop(1000)
    }

    // ---- Kotlin API ----

    fun approve(requestId: String): Boolean = synchronized(state) {
        val request = pending.remove(requestId) ?: return false
        approved.add(request.getString("deviceId"))
        pending.values.removeAll { it.getString("deviceId") == request.getString("deviceId") }
        true
    }

    fun pendingRequests(): List<JSONObject> = synchronized(state) { pending.values.map { JSONObject(it.toString()) } }

    fun awaitPairingRequest(timeoutMs: Long = 10_000): String? =
        poll(timeoutMs) { synchronized(state) { pending.keys.firstOrNull() } }

    fun deviceToken(deviceId: String, role: String): String? = synchronized(state) { tokens["$deviceId|$role"] }

    fun addAgent(id: String, name: String, model: String = "", workspace: String = "", default: Boolean = false) = synchronized(state) {
        agents[id] = Agent(id, name, model, workspace)
        if (default) defaultAgent = id
    }

    fun history(sessionKey: String): List<JSONObject> = synchronized(state) { sessions[sessionKey].orEmpty().map { JSONObject(it.toString()) } }

    fun failNext(method: String, message: String = "$method failed") { synchronized(state) { failures.add(method to message) } }

    fun nodes(): List<JSONObject> = sockets().mapNotNull { it.getAttachment<Conn>() }.filter { it.role == "node" }.map {
        JSONObject().put("nodeId", it.deviceId).put("displayName", it.client.optString("displayName"))
            .put("platform", it.client.optString("platform")).put("caps", it.params.optJSONArray("caps") ?: JSONArray())
            .put("commands", it.params.optJSONArray("commands") ?: JSONArray())
            .put("permissions", it.params.optJSONObject("permissions") ?: JSONObject())
    }

    fun awaitNode(timeoutMs: Long = 10_000): String? = poll(timeoutMs) { nodes().firstOrNull()?.getString("nodeId") }

    fun invokeNode(nodeId: String?, command: String, params: JSONObject = JSONObject(), timeoutMs: Long = 15_000): JSONObject {
        val conn = sockets().firstOrNull { socket ->
            socket.getAttachment<Conn>()?.let { it.role == "node" && (nodeId == null || it.deviceId == nodeId) } == true
        } ?: throw IllegalStateException("Node ${nodeId ?: "(any)"} is not connected")
        val target = conn.getAttachment<Conn>().deviceId
        val id = UUID.randomUUID().toString()
        val future = CompletableFuture<JSONObject>()
        invokes[id] = future
        conn.send(event("node.invoke.request", JSONObject().put("id", id).put("nodeId", target).put("command", command)
            .put("paramsJSON", params.toString()).put("timeoutMs", timeoutMs).put("idempotencyKey", id)))
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: java.util.concurrent.TimeoutException) {
            JSONObject().put("id", id).put("nodeId", target).put("ok", false)
                .put("error", JSONObject().put("code", "TIMEOUT").put("message", "Node did not answer $command within $timeoutMs ms"))
        } finally {
            invokes.remove(id)
        }
    }

    // ---- protocol ----

    private fun sockets(): Collection<WebSocket> = server?.connections.orEmpty()

    private fun event(name: String, payload: JSONObject) = JSONObject().put("type", "event").put("event", name).put("payload", payload).toString()

    private fun ok(conn: WebSocket, id: String, payload: Any) =
        conn.send(JSONObject().put("type", "res").put("id", id).put("ok", true).put("payload", payload).toString())

    private fun fail(conn: WebSocket, id: String, code: String, message: String, details: JSONObject? = null) = conn.send(
        JSONObject().put("type", "res").put("id", id).put("ok", false)
            .put("error", JSONObject().put("code", code).put("message", message).apply { if (details != null) put("details", details) }).toString()
    )

    private fun receive(conn: WebSocket, text: String) {
        val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (frame.optString("type") != "req") return
        val id = frame.optString("id")
        val method = frame.optString("method")
        val params = frame.optJSONObject("params") ?: JSONObject()
        val c = conn.getAttachment<Conn>()
        val injected = synchronized(state) { failures.indexOfFirst { it.first == method }.takeIf { it >= 0 }?.let { failures.removeAt(it).second } }
        if (injected != null) {
            fail(conn, id, "UNAVAILABLE", injected)
            if (method == "connect") conn.close(1008, "connect rejected")
            return
        }
        if (!c.connected && method != "connect") {
            fail(conn, id, "INVALID_REQUEST", "first request must be connect")
            conn.close(1008, "connect required")
            return
        }
        when (method) {
            "connect" -> connect(conn, c, id, params)
            "agents.list" -> operator(conn, c, id, "operator.read") { agentsList() }
            "chat.history" -> operator(conn, c, id, "operator.read") {
                val limit = params.optInt("limit", 100).coerceIn(1, 1000)
                JSONObject().put("sessionKey", params.optString("sessionKey")).put("messages", JSONArray(history(params.optString("sessionKey")).takeLast(limit)))
            }
            "chat.send" -> operator(conn, c, id, "operator.write") { chatSend(params) }
            "node.invoke.result" -> {
                if (c.role != "node" || params.optString("nodeId") != c.deviceId) return fail(conn, id, "INVALID_REQUEST", "nodeId mismatch")
                invokes[params.optString("id")]?.complete(JSONObject(params.toString()))
                ok(conn, id, JSONObject().put("ok", true))
            }
            else -> fail(conn, id, "INVALID_REQUEST", "unknown method: $method")
        }
    }

    private fun operator(conn: WebSocket, c: Conn, id: String, scope: String, answer: () -> JSONObject) {
        if (c.role != "operator" || scope !in c.scopes) return fail(conn, id, "FORBIDDEN", "missing scope: $scope")
        ok(conn, id, answer())
    }

    private fun connect(conn: WebSocket, c: Conn, id: String, params: JSONObject) {
        if (c.connected) return fail(conn, id, "INVALID_REQUEST", "already connected")
        val reject = { code: String, message: String, details: JSONObject? ->
            fail(conn, id, code, message, details)
            conn.close(1008, message)
        }
        if (params.optInt("minProtocol") > PROTOCOL || params.optInt("maxProtocol") < PROTOCOL) {
            return reject("PROTOCOL_MISMATCH", "protocol $PROTOCOL required", null)
        }
        val client = params.optJSONObject("client") ?: JSONObject()
        val device = params.optJSONObject("device") ?: return reject("DEVICE_AUTH_INVALID", "device identity required", null)
        val auth = params.optJSONObject("auth") ?: JSONObject()
        val role = params.optString("role")
        if (role != "operator" && role != "node") return reject("INVALID_REQUEST", "unknown role: $role", null)
        val scopes = params.optJSONArray("scopes")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val deviceId = device.optString("id")
        val publicKey = runCatching { Base64.getUrlDecoder().decode(device.optString("publicKey")) }.getOrNull()
        if (publicKey == null || publicKey.size != 32) return reject("DEVICE_AUTH_INVALID", "device public key invalid", null)
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(publicKey).joinToString("") { "%02x".format(it) }
        if (fingerprint != deviceId) return reject("DEVICE_AUTH_INVALID", "device id does not match public key", null)
        if (device.optString("nonce") != c.nonce) return reject("DEVICE_AUTH_INVALID", "device nonce mismatch", null)
        val signedAt = device.optLong("signedAt", -1)
        if (Math.abs(System.currentTimeMillis() - signedAt) > 10 * 60_000) return reject("DEVICE_AUTH_INVALID", "device signature expired", null)
        val presented = auth.optString("deviceToken").ifBlank { auth.optString("token") }
        val signed = listOf(
            "v3", deviceId, client.optString("id"), client.optString("mode"), role, scopes.joinToString(","),
            signedAt.toString(), presented, c.nonce,
            client.optString("platform").trim().lowercase(), client.optString("deviceFamily").trim().lowercase(),
        ).joinToString("|").toByteArray(Charsets.UTF_8)
        val signature = runCatching { Base64.getUrlDecoder().decode(device.optString("signature")) }.getOrNull()
        val valid = signature != null && runCatching {
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(publicKey, 0))
                update(signed, 0, signed.size)
                verifySignature(signature)
            }
        }.getOrDefault(false)
        if (!valid) return reject("DEVICE_AUTH_INVALID", "device signature invalid", null)

        val issued = deviceToken(deviceId, role)
        val deviceTokenGiven = auth.optString("deviceToken")
        when {
            deviceTokenGiven.isNotBlank() ->
                if (deviceTokenGiven != issued) return reject("AUTH_TOKEN_MISMATCH", "unauthorized: device token mismatch", null)
            gatewayToken != null || password != null -> {
                val tokenOk = gatewayToken != null && auth.optString("token") == gatewayToken
                val passwordOk = password != null && auth.optString("password") == password
                if (!tokenOk && !passwordOk) return reject("AUTH_REQUIRED", "unauthorized: gateway token or password required", null)
            }
        }
        val token = synchronized(state) {
            if (approveAll) approved.add(deviceId)
            if (deviceId !in approved) {
                val requestId = pending.values.firstOrNull { it.getString("deviceId") == deviceId && it.getString("role") == role }
                    ?.getString("requestId") ?: hex(8).also {
                    pending[it] = JSONObject().put("requestId", it).put("deviceId", deviceId).put("role", role)
                        .put("displayName", client.optString("displayName")).put("platform", client.optString("platform"))
                        .put("ts", System.currentTimeMillis())
                }
                null to requestId
            } else {
                tokens.getOrPut("$deviceId|$role") { hex(24) } to ""
            }
        }
        if (token.first == null) {
            return reject("NOT_PAIRED", "pairing required", JSONObject().put("code", "PAIRING_REQUIRED").put("requestId", token.second))
        }
        c.role = role
        c.deviceId = deviceId
        c.scopes = scopes
        c.client = client
        c.params = params
        ok(conn, id, JSONObject().put("type", "hello-ok").put("protocol", PROTOCOL)
            .put("server", JSONObject().put("version", "stand-in").put("connId", conn.getAttachment<Conn>().nonce))
            .put("policy", JSONObject().put("tickIntervalMs", tickIntervalMs))
            .put("auth", JSONObject().put("deviceToken", token.first).put("role", role).put("scopes", JSONArray(scopes))))
    }

    private fun agentsList(): JSONObject = synchronized(state) {
        JSONObject().put("defaultId", defaultAgent).put("mainKey", "main").put("scope", "per-sender").put("agents", JSONArray(agents.values.map {
            JSONObject().put("id", it.id).put("name", it.name).put("model", it.model).put("workspace", it.workspace)
                .put("default", it.id == defaultAgent).put("identity", JSONObject().put("name", it.name))
        }))
    }

    private fun message(role: String, text: String) = JSONObject().put("role", role)
        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text))).put("timestamp", System.currentTimeMillis())

    private fun chatSend(params: JSONObject): JSONObject {
        val sessionKey = params.optString("sessionKey").ifBlank { "main" }
        val text = params.optString("message")
        val key = params.optString("idempotencyKey").ifBlank { UUID.randomUUID().toString() }
        val runId = synchronized(state) {
            runs[key]?.let { return JSONObject().put("runId", it).put("status", "in_flight") }
            UUID.randomUUID().toString().also {
                runs[key] = it
                sessions.getOrPut(sessionKey) { ArrayList() }.add(message("user", text))
            }
        }
        // The stand-in's agent answers after the send returns, as a real run would.
        if (agentReplies) workers.execute {
            // The reply is always the sent text prefixed with "echo: ", whereas a real OpenClaw
            // gateway answers with the agent's model output.
            val reply = message("assistant", "echo: $text")
            synchronized(state) { sessions.getOrPut(sessionKey) { ArrayList() }.add(reply) }
            val chat = event("chat", JSONObject().put("runId", runId).put("sessionKey", sessionKey).put("state", "final").put("message", reply))
            sockets().filter { it.getAttachment<Conn>()?.role == "operator" }.forEach { runCatching { it.send(chat) } }
        }
        return JSONObject().put("runId", runId).put("status", "started")
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun <T> poll(timeoutMs: Long, probe: () -> T?): T? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            probe()?.let { return it }
            if (System.currentTimeMillis() >= deadline) return null
            Thread.sleep(50)
        }
    }

    companion object {
        private const val PROTOCOL = 4

        @JvmStatic
        fun main(args: Array<String>) {
            fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            val stub = OpenClawGatewayStub(args.firstOrNull()?.toIntOrNull() ?: 0, option("--token"), option("--password")).start()
            stub.approveAll = "--approve-all" in args
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("OpenClaw gateway stand-in: ${stub.url}")
            println("Commands: pending | approve <requestId> | nodes | invoke <command> [paramsJson] | history <sessionKey>")
            val input = System.`in`.bufferedReader()
            while (true) {
                val line = input.readLine() ?: run { CountDownLatch(1).await(); return }
                val words = line.trim().split(Regex("\\s+"), limit = 3)
                println(runCatching {
                    when (words[0]) {
                        "pending" -> JSONArray(stub.pendingRequests()).toString(2)
                        "approve" -> if (stub.approve(words.getOrElse(1) { "" })) "approved" else "no such request"
                        "nodes" -> JSONArray(stub.nodes()).toString(2)
                        "invoke" -> stub.invokeNode(null, words[1], JSONObject(words.getOrElse(2) { "{}" })).toString(2)
                        "history" -> JSONArray(stub.history(words.getOrElse(1) { "main" })).toString(2)
                        "" -> ""
                        else -> "unknown command"
                    }
                }.getOrElse { "error: ${it.message}" })
            }
        }
    }
}
