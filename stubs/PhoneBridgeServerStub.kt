// Stands in for the PhoneBridge server the app pairs with: pairing, the device API under
// /api/device/{id}/, the NDJSON push stream, controllers, updates and uploads, kept in memory.
// Test source only; never shipped.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * In-process PhoneBridge server on 127.0.0.1 (JDK HttpServer, state in memory).
 *
 * Kotlin API (all thread-safe):
 * - `PhoneBridgeServerStub(port = 0).start()` (0 = free port), `stop()`, `url` ("http://127.0.0.1:PORT").
 * - `issuePairingCode(): String` — one-use code for POST /api/pair (valid 15 min).
 * - `pairDevice(name = "Test phone"): String` — pairs a device without the app (same path as
 *   /api/pair) and returns its id; with `token(id)` feed `RelayPrefs.savePair(ctx, url, id, token, name)`.
 * - `deviceIds(): List<String>`, `token(deviceId): String` (throws for an unknown device).
 * - `queueCommand(deviceId, type, params = JSONObject()): String` (command id "cN");
 *   `awaitResult(commandId, timeoutMs = 10_000): JSONObject?` — the body the phone posted to
 *   commands/{id}/result ({"ok","result","error"}), null on timeout.
 * - `registerController(id, label, capabilities, handler: (JSONObject) -> JSONObject)` — the
 *   handler gets the plugin-event body {capability,type,payload,target_session_id?,event_id,device_id}
 *   on a worker thread; its return is the result (ok:true), a thrown exception gives ok:false with
 *   result {"error": message}.
 * - `sendFrame(deviceId, JSONObject): Int` / `sendWake(deviceId, capability: String? = null): Int`
 *   — queue a frame on each open push stream of the device, answer how many streams got it.
 *   `awaitPushStream(deviceId, timeoutMs = 10_000): Boolean` waits until the phone has one open.
 *   `keepaliveMs` (default 20 000) is the keepalive interval.
 * - `offerUpdate(apk: File, versionCode: Long, versionName: String, sha256: String? = null)` —
 *   update-info offers it (size from the file, sha256 computed unless given), served at
 *   /api/device/{id}/update-apk.
 * - `addSyncClient(deviceId, JSONObject)` ({"id","label","kind","last_seen","sync":{...}});
 *   `setGoogleAuthUrl(String)`; `setFcmConfig(JSONObject?)` (the "config" fcm-config answers).
 * - `failNext(pathPrefix, status)` — the next request whose path starts with pathPrefix answers
 *   `status` with {"detail":...}; a prefix without a leading "/" is matched after
 *   /api/device/{id}/ (e.g. "sms", "commands", "update-info").
 * - Recorded uploads, oldest first, as copies: `syncs`, `sms` (by id, read flags applied from
 *   sms-read), `readState`, `contacts` (by id), `clipboard`, `pluginEvents`, `fcmTokens`,
 *   `receipts` (each with "receipt_id", plus "image_size","image_sha256","image_mime" once the
 *   image arrived), `syncClients` — each `(deviceId): List<JSONObject>`.
 *
 * HTTP: POST /api/pair {"pairing_code","name"} -> {"ok","device_id","device_token","name"}; an
 * unknown or used code is HTTP 400 {"detail":"Invalid or expired pairing code"}. Under
 * /api/device/{id}/ a missing/wrong "Authorization: Bearer" is 401, an unknown device 404. Routes:
 * sync, fcm-config, fcm-token, push-stream, controllers, plugin-event, controller-event/{n},
 * sync-clients[/{client}], desktop-pair-invite, email/google-oauth, update-info, update-apk,
 * commands?wait=SEC, commands/{id}/result, sms, sms-read, contacts, clipboard, receipts,
 * receipts/{id}/image.
 * Admin (no auth, for curl): POST /admin/pairing-code; GET /admin/devices;
 * POST /admin/devices/{id}/commands {"type","params"}; GET /admin/commands/{cid}/result?wait=SEC;
 * POST /admin/devices/{id}/wake {"capability"?}; GET /admin/devices/{id}/uploads/{kind}
 * (kind: syncs, sms, sms-read, contacts, clipboard, plugin-events, fcm-tokens, receipts,
 * sync-clients); POST /admin/update {"apk","version_code","version_name"}.
 *
 * Command line: `main([port])` prints the URL and a fresh pairing code.
 */
class PhoneBridgeServerStub(private val requestedPort: Int = 0) {
    private class HttpError(val status: Int, message: String) : Exception(message)

    private class Device(val id: String, val name: String, val token: String) {
        val pending = ArrayList<JSONObject>()
        val uploads = HashMap<String, MutableList<JSONObject>>()
        val streams = CopyOnWriteArrayList<LinkedBlockingQueue<JSONObject>>()
        fun list(kind: String) = uploads.getOrPut(kind) { ArrayList() }
    }

    private class Code(val expiresAt: Long, val inviter: String?, val label: String?)
    private class Controller(val id: String, val label: String, val capabilities: List<String>, val handler: (JSONObject) -> JSONObject)
    private class Event(val id: Long, val deviceId: String) {
        var complete = false
        var ok = false
        var result = JSONObject()
    }
    private class Command(val deviceId: String, val json: JSONObject) { var result: JSONObject? = null }
    private class Update(val apk: File, val versionCode: Long, val versionName: String, val sha256: String?)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val random = SecureRandom()
    private val codes = HashMap<String, Code>()
    private val devices = LinkedHashMap<String, Device>()
    private val controllers = LinkedHashMap<String, Controller>()
    private val events = HashMap<Long, Event>()
    private val commands = HashMap<String, Command>()
    private val failures = ArrayList<Pair<String, Int>>()
    private var update: Update? = null
    private var googleAuthUrl: String? = null
    private var fcmConfig: JSONObject? = null
    private var counter = 0L
    @Volatile private var stopped = false
    @Volatile var keepaliveMs = 20_000L

    private var server: HttpServer? = null
    private var workers: ExecutorService? = null

    val url: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start(): PhoneBridgeServerStub {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "pb-stub").apply { isDaemon = true } }
        workers = pool
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            executor = pool
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        stopped = true
        lock.withLock {
            devices.values.forEach { d -> d.streams.forEach { it.add(CLOSE) } }
            changed.signalAll()
        }
        server?.stop(0)
        workers?.shutdownNow()
    }

    // ---- Kotlin API ----

    fun issuePairingCode(): String = newCode(15, null, null)

    fun pairDevice(name: String = "Test phone"): String = pair(JSONObject().put("pairing_code", issuePairingCode()).put("name", name)).getString("device_id")

    fun deviceIds(): List<String> = lock.withLock { devices.keys.toList() }

    fun token(deviceId: String): String = device(deviceId).token

    fun queueCommand(deviceId: String, type: String, params: JSONObject = JSONObject()): String = lock.withLock {
        val d = device(deviceId)
        val id = "c${++counter}"
        val json = JSONObject().put("id", id).put("type", type).put("params", params)
        commands[id] = Command(d.id, json)
        d.pending.add(json)
        changed.signalAll()
        id
    }

    fun awaitResult(commandId: String, timeoutMs: Long = 10_000): JSONObject? = lock.withLock {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (commands[commandId]?.result == null) {
            val left = deadline - System.nanoTime()
            if (left <= 0 || stopped) return null
            changed.awaitNanos(left)
        }
        commands[commandId]?.result?.let { JSONObject(it.toString()) }
    }

    fun registerController(id: String, label: String, capabilities: List<String>, handler: (JSONObject) -> JSONObject) =
        lock.withLock { controllers[id] = Controller(id, label, capabilities, handler) }

    fun sendFrame(deviceId: String, frame: JSONObject): Int {
        val streams = device(deviceId).streams
        streams.forEach { it.add(JSONObject(frame.toString())) }
        return streams.size
    }

    fun sendWake(deviceId: String, capability: String? = null): Int =
        sendFrame(deviceId, JSONObject().put("type", "wake").apply { if (capability != null) put("capability", capability) })

    fun awaitPushStream(deviceId: String, timeoutMs: Long = 10_000): Boolean = lock.withLock {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (device(deviceId).streams.isEmpty()) {
            val left = deadline - System.nanoTime()
            if (left <= 0 || stopped) return false
            changed.awaitNanos(left)
        }
        true
    }

    fun offerUpdate(apk: File, versionCode: Long, versionName: String, sha256: String? = null) =
        lock.withLock { update = Update(apk, versionCode, versionName, sha256) }

    fun addSyncClient(deviceId: String, client: JSONObject) = lock.withLock {
        upsert(device(deviceId).list("sync-clients"), JSONObject(client.toString()), "id")
    }

    fun setGoogleAuthUrl(url: String) = lock.withLock { googleAuthUrl = url }

    fun setFcmConfig(config: JSONObject?) = lock.withLock { fcmConfig = config }

    fun failNext(pathPrefix: String, status: Int) { lock.withLock { failures.add(pathPrefix to status) } }

    fun syncs(deviceId: String) = uploads(deviceId, "syncs")
    fun sms(deviceId: String) = uploads(deviceId, "sms")
    fun readState(deviceId: String) = uploads(deviceId, "sms-read")
    fun contacts(deviceId: String) = uploads(deviceId, "contacts")
    fun clipboard(deviceId: String) = uploads(deviceId, "clipboard")
    fun pluginEvents(deviceId: String) = uploads(deviceId, "plugin-events")
    fun fcmTokens(deviceId: String) = uploads(deviceId, "fcm-tokens")
    fun receipts(deviceId: String) = uploads(deviceId, "receipts")
    fun syncClients(deviceId: String) = uploads(deviceId, "sync-clients")

    private fun uploads(deviceId: String, kind: String): List<JSONObject> =
        lock.withLock { device(deviceId).list(kind).map { JSONObject(it.toString()) } }

    // ---- state helpers ----

    private fun device(id: String): Device = lock.withLock { devices[id] } ?: throw IllegalArgumentException("Unknown device $id")

    private fun newCode(ttlMinutes: Long, inviter: String?, label: String?): String = lock.withLock {
        val code = (1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        codes[code] = Code(System.currentTimeMillis() + ttlMinutes * 60_000, inviter, label)
        code
    }

    private fun secret(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun upsert(list: MutableList<JSONObject>, item: JSONObject, key: String) {
        val at = list.indexOfFirst { it.has(key) && it.opt(key).toString() == item.opt(key)?.toString() }
        if (at >= 0 && item.has(key)) list[at] = item else list.add(item)
    }

    private fun record(d: Device, kind: String, item: JSONObject) = lock.withLock {
        d.list(kind).add(item.put("received_at", System.currentTimeMillis()))
    }

    private fun pair(body: JSONObject): JSONObject = lock.withLock {
        val given = body.optString("pairing_code").trim()
        val code = codes.remove(given)
        if (code == null || code.expiresAt < System.currentTimeMillis()) throw HttpError(400, "Invalid or expired pairing code")
        val name = body.optString("name").ifBlank { code.label ?: "Device" }
        val d = Device("dev-${secret(6)}", name, secret(24))
        devices[d.id] = d
        // A desktop invite pairs a sync client of the phone that asked for it.
        code.inviter?.let { devices[it] }?.let { inviter ->
            upsert(inviter.list("sync-clients"), JSONObject().put("id", d.id).put("label", name).put("kind", "desktop")
                .put("last_seen", System.currentTimeMillis()), "id")
        }
        JSONObject().put("ok", true).put("device_id", d.id).put("device_token", d.token).put("name", name)
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val seg = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            if (seg.firstOrNull() != "admin") injectedFailure(seg)?.let { throw HttpError(it, "Injected failure ($it)") }
            val answer = when {
                seg == listOf("api", "pair") && ex.requestMethod == "POST" -> pair(body(ex))
                seg.size >= 4 && seg[0] == "api" && seg[1] == "device" -> deviceRoute(ex, seg[2], seg.drop(3))
                seg.firstOrNull() == "admin" -> admin(ex, seg.drop(1))
                else -> throw HttpError(404, "No route ${ex.requestMethod} ${ex.requestURI.rawPath}")
            }
            if (answer != null) send(ex, 200, answer)
        } catch (e: HttpError) {
            runCatching { send(ex, e.status, JSONObject().put("detail", e.message)) }
        } catch (e: IllegalArgumentException) {
            runCatching { send(ex, 404, JSONObject().put("detail", e.message)) }
        } catch (e: Exception) {
            runCatching { send(ex, 500, JSONObject().put("detail", e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun injectedFailure(seg: List<String>): Int? = lock.withLock {
        val full = "/" + seg.joinToString("/")
        val relative = if (seg.size >= 4 && seg[0] == "api" && seg[1] == "device") seg.drop(3).joinToString("/") else null
        val at = failures.indexOfFirst { (prefix, _) ->
            if (prefix.startsWith("/")) full.startsWith(prefix) else relative?.startsWith(prefix) == true
        }
        if (at < 0) null else failures.removeAt(at).second
    }

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw HttpError(400, "Body is not a JSON object") }
    }

    private fun query(ex: HttpExchange, name: String): String? = ex.requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }

    private fun ok() = JSONObject().put("ok", true)

    private fun deviceRoute(ex: HttpExchange, id: String, rest: List<String>): JSONObject? {
        val d = lock.withLock { devices[id] } ?: throw HttpError(404, "Unknown device")
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer ${d.token}") throw HttpError(401, "Invalid device token")
        val post = ex.requestMethod == "POST"
        val r = rest.joinToString("/")
        return when {
            post && r == "sync" -> {
                record(d, "syncs", body(ex))
                ok().put("pending_commands", lock.withLock { d.pending.size })
            }
            !post && r == "fcm-config" -> lock.withLock {
                ok().put("enabled", fcmConfig != null).put("config", JSONObject((fcmConfig ?: JSONObject()).toString()))
            }
            post && r == "fcm-token" -> {
                val token = body(ex).optString("token")
                record(d, "fcm-tokens", JSONObject().put("token", token))
                ok().put("registered", token.isNotBlank())
            }
            !post && r == "push-stream" -> { pushStream(ex, d); null }
            !post && r == "controllers" -> lock.withLock {
                ok().put("controllers", JSONArray(controllers.values.map {
                    JSONObject().put("id", it.id).put("session_id", it.id).put("label", it.label)
                        .put("capabilities", JSONArray(it.capabilities)).put("online", true)
                }))
            }
            post && r == "plugin-event" -> routeEvent(d, body(ex))
            !post && rest.size == 2 && rest[0] == "controller-event" -> lock.withLock {
                val e = rest[1].toLongOrNull()?.let { events[it] }?.takeIf { it.deviceId == d.id } ?: throw HttpError(404, "Unknown event")
                // "ok" here is the controller's outcome, which the app reads.
                JSONObject().put("event_id", e.id).put("complete", e.complete).put("ok", e.ok).put("result", JSONObject(e.result.toString()))
            }
            !post && r == "sync-clients" -> clientsAnswer(d)
            post && rest.size == 2 && rest[0] == "sync-clients" -> updateClient(d, rest[1], body(ex))
            post && r == "desktop-pair-invite" -> {
                val b = body(ex)
                val ttl = b.optLong("ttl_minutes", 15).coerceIn(1, 24 * 60)
                val code = newCode(ttl, d.id, b.optString("label").ifBlank { null })
                ok().put("pairing_code", code).put("expires_at", lock.withLock { codes[code]!!.expiresAt })
            }
            post && r == "email/google-oauth" -> lock.withLock {
                val url = googleAuthUrl ?: ("https://accounts.google.com/o/oauth2/v2/auth?response_type=code" +
                    "&client_id=phonebridge-stand-in&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fgmail.send" +
                    "&state=${d.id}-${++counter}")
                ok().put("auth_url", url)
            }
            !post && r == "update-info" -> updateInfo(d)
            !post && r == "update-apk" -> { download(ex); null }
            !post && r == "commands" -> pollCommands(d, query(ex, "wait")?.toIntOrNull() ?: 0)
            post && rest.size == 3 && rest[0] == "commands" && rest[2] == "result" -> {
                val b = body(ex)
                lock.withLock {
                    val c = commands[rest[1]]?.takeIf { it.deviceId == d.id } ?: throw HttpError(404, "Unknown command")
                    c.result = b
                    changed.signalAll()
                }
                ok()
            }
            post && r == "sms" -> {
                val messages = body(ex).optJSONArray("messages") ?: throw HttpError(400, "messages required")
                lock.withLock { (0 until messages.length()).forEach { upsert(d.list("sms"), messages.getJSONObject(it), "id") } }
                ok().put("stored", messages.length())
            }
            post && r == "sms-read" -> {
                val read = body(ex).optJSONArray("read") ?: throw HttpError(400, "read required")
                lock.withLock {
                    (0 until read.length()).map { read.getJSONObject(it) }.forEach { state ->
                        upsert(d.list("sms-read"), state, "id")
                        d.list("sms").firstOrNull { it.opt("id")?.toString() == state.opt("id")?.toString() }
                            ?.put("read", state.optBoolean("read"))
                    }
                }
                ok().put("updated", read.length())
            }
            post && r == "contacts" -> {
                val contacts = body(ex).optJSONArray("contacts") ?: throw HttpError(400, "contacts required")
                lock.withLock { (0 until contacts.length()).forEach { upsert(d.list("contacts"), contacts.getJSONObject(it), "id") } }
                ok().put("stored", contacts.length())
            }
            post && r == "clipboard" -> {
                val b = body(ex)
                if (!b.has("text")) throw HttpError(400, "text required")
                record(d, "clipboard", b)
                ok()
            }
            post && r == "receipts" -> {
                val b = body(ex)
                val receiptId = lock.withLock { "r${++counter}" }
                record(d, "receipts", b.put("receipt_id", receiptId))
                ok().put("receipt_id", receiptId)
            }
            post && rest.size == 3 && rest[0] == "receipts" && rest[2] == "image" -> {
                val receipt = lock.withLock { d.list("receipts").firstOrNull { it.optString("receipt_id") == rest[1] } }
                    ?: throw HttpError(404, "Unknown receipt")
                val bytes = ex.requestBody.readBytes()
                if (bytes.isEmpty()) throw HttpError(400, "Image body is empty")
                val sha = sha256(bytes.inputStream())
                lock.withLock {
                    receipt.put("image_size", bytes.size).put("image_sha256", sha)
                        .put("image_mime", ex.requestHeaders.getFirst("Content-Type").orEmpty())
                }
                ok().put("size", bytes.size).put("sha256", sha)
            }
            else -> throw HttpError(404, "No route ${ex.requestMethod} /api/device/{id}/$r")
        }
    }

    private fun pushStream(ex: HttpExchange, d: Device) {
        val queue = LinkedBlockingQueue<JSONObject>()
        queue.add(JSONObject().put("type", "ready").put("device_id", d.id).put("ts", System.currentTimeMillis()))
        ex.responseHeaders.set("Content-Type", "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        lock.withLock { d.streams.add(queue); changed.signalAll() }
        try {
            while (!stopped) {
                val frame = queue.poll(keepaliveMs, TimeUnit.MILLISECONDS)
                    ?: JSONObject().put("type", "keepalive").put("ts", System.currentTimeMillis())
                if (frame === CLOSE) break
                out.write((frame.toString() + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            d.streams.remove(queue)
            runCatching { out.close() }
        }
    }

    private fun routeEvent(d: Device, body: JSONObject): JSONObject {
        record(d, "plugin-events", JSONObject(body.toString()))
        val capability = body.optString("capability")
        val target = body.optString("target_session_id")
        val controller = lock.withLock {
            if (target.isNotBlank()) controllers[target] else controllers.values.firstOrNull { capability in it.capabilities }
        }
        val detail = when {
            controller == null && target.isNotBlank() -> "Controller $target is not connected"
            controller == null -> "No controller handles $capability"
            capability !in controller.capabilities -> "Controller ${controller.id} does not handle $capability"
            else -> null
        }
        if (controller == null || detail != null) return ok().put("routed", false).put("detail", detail)
        val event = lock.withLock { Event(++counter, d.id).also { events[it.id] = it } }
        val input = JSONObject(body.toString()).put("event_id", event.id).put("device_id", d.id)
        checkNotNull(workers).execute {
            val outcome = runCatching { controller.handler(input) }
            lock.withLock {
                event.ok = outcome.isSuccess
                event.result = outcome.getOrElse { JSONObject().put("error", it.message ?: it.toString()) }
                event.complete = true
                changed.signalAll()
            }
        }
        return ok().put("routed", true).put("event_id", event.id).put("controller_id", controller.id)
    }

    private fun clientsAnswer(d: Device) = lock.withLock { ok().put("clients", JSONArray(d.list("sync-clients").map { JSONObject(it.toString()) })) }

    private fun updateClient(d: Device, clientId: String, body: JSONObject): JSONObject {
        lock.withLock {
            val client = d.list("sync-clients").firstOrNull { it.optString("id") == clientId } ?: throw HttpError(404, "Unknown sync client")
            val keys = body.keys().asSequence().toList()
            if (keys.isEmpty() || keys.any { it !in SYNC_FIELDS }) throw HttpError(400, "Unsupported sync setting")
            val sync = client.optJSONObject("sync") ?: JSONObject().also { client.put("sync", it) }
            keys.forEach { sync.put(it.removePrefix("sync_"), body.getBoolean(it)) }
        }
        return clientsAnswer(d)
    }

    private fun updateInfo(d: Device): JSONObject {
        val u = lock.withLock { update } ?: return ok().put("available", false)
        if (!u.apk.isFile) throw HttpError(500, "Offered APK ${u.apk} is missing")
        return ok().put("available", true).put("version_code", u.versionCode).put("version_name", u.versionName)
            .put("size", u.apk.length()).put("sha256", u.sha256 ?: u.apk.inputStream().use { sha256(it) })
            .put("apk_path", "/api/device/${d.id}/update-apk")
    }

    private fun download(ex: HttpExchange) {
        val u = lock.withLock { update } ?: throw HttpError(404, "No update offered")
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, u.apk.length())
        ex.responseBody.use { out -> u.apk.inputStream().use { it.copyTo(out) } }
    }

    private fun pollCommands(d: Device, waitSeconds: Int): JSONObject = lock.withLock {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(waitSeconds.coerceIn(0, 120).toLong())
        while (d.pending.isEmpty() && !stopped) {
            val left = deadline - System.nanoTime()
            if (left <= 0) break
            changed.awaitNanos(left)
        }
        // Each command is delivered once.
        val out = JSONArray(d.pending.map { JSONObject(it.toString()) })
        d.pending.clear()
        ok().put("commands", out)
    }

    private fun admin(ex: HttpExchange, seg: List<String>): JSONObject {
        val post = ex.requestMethod == "POST"
        return when {
            post && seg == listOf("pairing-code") -> ok().put("pairing_code", issuePairingCode())
            !post && seg == listOf("devices") -> lock.withLock {
                ok().put("devices", JSONArray(devices.values.map { JSONObject().put("id", it.id).put("name", it.name).put("token", it.token).put("push_streams", it.streams.size) }))
            }
            post && seg.size == 3 && seg[0] == "devices" && seg[2] == "commands" -> {
                val b = body(ex)
                val type = b.optString("type").ifBlank { throw HttpError(400, "type required") }
                ok().put("command_id", queueCommand(seg[1], type, b.optJSONObject("params") ?: JSONObject()))
            }
            !post && seg.size == 3 && seg[0] == "commands" && seg[2] == "result" -> {
                if (lock.withLock { commands[seg[1]] } == null) throw HttpError(404, "Unknown command")
                val result = awaitResult(seg[1], (query(ex, "wait")?.toLongOrNull() ?: 0) * 1000)
                ok().put("complete", result != null).put("result", result)
            }
            post && seg.size == 3 && seg[0] == "devices" && seg[2] == "wake" ->
                ok().put("streams", sendWake(seg[1], body(ex).optString("capability").ifBlank { null }))
            !post && seg.size == 4 && seg[0] == "devices" && seg[2] == "uploads" -> {
                device(seg[1])
                ok().put("items", JSONArray(uploads(seg[1], seg[3])))
            }
            post && seg == listOf("update") -> {
                val b = body(ex)
                val apk = File(b.optString("apk"))
                if (!apk.isFile) throw HttpError(400, "apk must name an existing file")
                offerUpdate(apk, b.optLong("version_code"), b.optString("version_name", b.optLong("version_code").toString()))
                ok()
            }
            else -> throw HttpError(404, "No admin route ${ex.requestMethod} /admin/${seg.joinToString("/")}")
        }
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val SYNC_FIELDS = setOf("sync_phone_to_client_clipboard", "sync_client_to_phone_clipboard", "sync_verification_codes")
        private val CLOSE = JSONObject()

        private fun sha256(input: java.io.InputStream): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n <= 0) break
                digest.update(buffer, 0, n)
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** `main([port])`: starts on 127.0.0.1 (port 0 = free), prints the URL and a pairing code. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = PhoneBridgeServerStub(args.firstOrNull()?.toInt() ?: 0).start()
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            println("PhoneBridge server stand-in: ${stub.url}")
            println("Pairing code: ${stub.issuePairingCode()}")
            println("Admin (see README): curl -X POST ${stub.url}/admin/pairing-code ; curl ${stub.url}/admin/devices")
            CountDownLatch(1).await()
        }
    }
}
