// Stands in for a Mattermost server's REST API v4 as MattermostClient uses it (users/me, channel
// posts, creating posts), with bearer tokens checked and state in memory. Test source only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * In-process Mattermost API on 127.0.0.1 (JDK HttpServer).
 *
 * Kotlin API:
 * - `MattermostStub(port = 0).start()`, `stop()`, `url` ("http://127.0.0.1:PORT", the app's base URL).
 * - `addUser(username, email = "<username>@stand-in.test"): MattermostStub.User` (id, username,
 *   email, token — a personal access token for "Authorization: Bearer"); `addToken(userId): String`;
 *   `revokeToken(token)`.
 * - `addChannel(name = "town-square", id = <new 26-char id>): String` (channel id);
 *   `post(channelId, userId, message, rootId = ""): JSONObject` posts as that user (the other side);
 *   `posts(channelId): List<JSONObject>` oldest first.
 * - `failNext(pathPrefix, status)` — the next request under that path answers `status`.
 *
 * HTTP (Mattermost's shapes): GET /api/v4/users/me -> user {id,username,email,...};
 * GET /api/v4/channels/{id}/posts?page=&per_page= -> {order:[ids newest first], posts:{id: post},
 * next_post_id, prev_post_id}; POST /api/v4/posts {channel_id, message, root_id?} -> 201 post
 * {id,create_at,update_at,user_id,channel_id,root_id,message,...}. Errors are
 * {id, message, status_code}: 401 without a valid token, 404 for an unknown channel, 400 for a
 * blank message or unknown root post.
 *
 * Command line: `main([port])` creates users "phone" and "peer" and a channel, and prints the URL,
 * both tokens and the channel id (post as "peer" with curl to write to the phone).
 */
class MattermostStub(private val requestedPort: Int = 0) {
    data class User(val id: String, val username: String, val email: String, val token: String)

    private class ApiError(val status: Int, val errorId: String, message: String) : Exception(message)

    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val channels = LinkedHashMap<String, String>()
    private val posts = LinkedHashMap<String, JSONObject>()
    private val failures = ArrayList<Pair<String, Int>>()
    private var lastCreateAt = 0L
    private var server: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    fun start(): MattermostStub {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "mattermost-stub").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    @Synchronized
    fun addUser(username: String, email: String = "$username@stand-in.test"): User {
        val user = User(newId(), username, email, newId())
        users[user.id] = user
        tokens[user.token] = user.id
        return user
    }

    @Synchronized
    fun addToken(userId: String): String {
        require(userId in users) { "Unknown user $userId" }
        return newId().also { tokens[it] = userId }
    }

    @Synchronized
    fun revokeToken(token: String) {
        tokens.remove(token)
    }

    @Synchronized
    fun addChannel(name: String = "town-square", id: String = newId()): String {
        channels[id] = name
        return id
    }

    @Synchronized
    fun post(channelId: String, userId: String, message: String, rootId: String = ""): JSONObject {
        if (channelId !in channels) throw ApiError(404, "app.channel.get.existing.app_error", "Unable to find the channel.")
        if (message.isBlank()) throw ApiError(400, "api.post.create_post.message.app_error", "Message must not be blank.")
        if (rootId.isNotBlank() && posts[rootId]?.optString("channel_id") != channelId) {
            throw ApiError(400, "api.post.create_post.root_id.app_error", "Invalid RootId parameter.")
        }
        // Strictly increasing times keep the newest-first order stable.
        val now = maxOf(System.currentTimeMillis(), lastCreateAt + 1).also { lastCreateAt = it }
        val post = JSONObject().put("id", newId()).put("create_at", now).put("update_at", now).put("edit_at", 0)
            .put("delete_at", 0).put("user_id", userId).put("channel_id", channelId).put("root_id", rootId)
            .put("message", message).put("type", "").put("props", JSONObject())
        posts[post.getString("id")] = post
        return JSONObject(post.toString())
    }

    @Synchronized
    fun posts(channelId: String): List<JSONObject> =
        posts.values.filter { it.getString("channel_id") == channelId }.map { JSONObject(it.toString()) }

    @Synchronized
    fun failNext(pathPrefix: String, status: Int) {
        failures.add(pathPrefix to status)
    }

    private fun newId() = (1..26).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val answer = synchronized(this) {
                failures.indexOfFirst { path.startsWith(it.first) }.takeIf { it >= 0 }?.let {
                    val status = failures.removeAt(it).second
                    throw ApiError(status, "stand-in.injected_failure", "Injected failure ($status)")
                }
                val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { users[it] }
                    ?: throw ApiError(401, "api.context.session_expired.app_error", "Invalid or expired session, please login again.")
                route(ex, path.split('/').filter { it.isNotEmpty() }, user)
            }
            send(ex, answer.first, answer.second)
        } catch (e: ApiError) {
            runCatching { send(ex, e.status, JSONObject().put("id", e.errorId).put("message", e.message).put("status_code", e.status)) }
        } catch (e: Exception) {
            runCatching { send(ex, 500, JSONObject().put("id", "stand-in.internal").put("message", e.toString()).put("status_code", 500)) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, seg: List<String>, user: User): Pair<Int, JSONObject> {
        val get = ex.requestMethod == "GET"
        return when {
            get && seg == listOf("api", "v4", "users", "me") -> 200 to JSONObject().put("id", user.id).put("username", user.username)
                .put("email", user.email).put("first_name", "").put("last_name", "").put("nickname", "").put("roles", "system_user")
            get && seg.size == 5 && seg.take(3) == listOf("api", "v4", "channels") && seg[4] == "posts" -> {
                if (seg[3] !in channels) throw ApiError(404, "app.channel.get.existing.app_error", "Unable to find the channel.")
                val query = ex.requestURI.query.orEmpty().split('&').map { it.split('=', limit = 2) }.associate { it[0] to it.getOrElse(1) { "" } }
                val page = query["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                val perPage = query["per_page"]?.toIntOrNull()?.coerceIn(1, 200) ?: 60
                val newestFirst = posts(seg[3]).reversed()
                val slice = newestFirst.drop(page * perPage).take(perPage)
                200 to JSONObject().put("order", JSONArray(slice.map { it.getString("id") }))
                    .put("posts", JSONObject().apply { slice.forEach { put(it.getString("id"), it) } })
                    .put("next_post_id", "").put("prev_post_id", "")
            }
            !get && ex.requestMethod == "POST" && seg == listOf("api", "v4", "posts") -> {
                val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
                    .getOrElse { throw ApiError(400, "api.context.invalid_body_param.app_error", "Invalid or missing post in request body.") }
                201 to post(body.optString("channel_id"), user.id, body.optString("message"), body.optString("root_id"))
            }
            else -> throw ApiError(404, "api.context.404.app_error", "Sorry, we could not find the page.")
        }
    }

    private fun send(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = MattermostStub(args.firstOrNull()?.toInt() ?: 0).start()
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            val phone = stub.addUser("phone")
            val peer = stub.addUser("peer")
            val channel = stub.addChannel()
            println("Mattermost stand-in: ${stub.url}")
            println("Token for the app (user phone): ${phone.token}")
            println("Token for the other side (user peer): ${peer.token}")
            println("Channel id: $channel")
            println("Post as peer: curl -H 'Authorization: Bearer ${peer.token}' -d '{\"channel_id\":\"$channel\",\"message\":\"hi\"}' ${stub.url}/api/v4/posts")
            CountDownLatch(1).await()
        }
    }
}
