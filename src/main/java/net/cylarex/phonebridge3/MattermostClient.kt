/*
 * Talks to a Mattermost REST v4 server using a profile's base URL and bearer token. `test` reads
 * the current user, `readRecent` reads a channel's newest posts, and `send` creates a post or a
 * reply. All three go through `requestObject`, which builds the request, runs it synchronously on
 * one shared OkHttp client, and turns a non-success status into an exception. `cleanId` checks
 * every caller-supplied id before it goes into a path or body.
 */
package net.cylarex.phonebridge3

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

object MattermostClient {
    data class Identity(val userId: String, val username: String, val email: String)

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val HTTP = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Fields missing from the response become empty strings rather than errors.
     */
    fun test(profile: MattermostPrefs.Profile): Identity {
        val me = requestObject(profile, "GET", "/api/v4/users/me")
        return Identity(
            userId = me.optString("id"),
            username = me.optString("username"),
            email = me.optString("email")
        )
    }

    fun readRecent(profile: MattermostPrefs.Profile, channelId: String, limit: Int = 20): JSONArray {
        val id = cleanId(channelId, "channel id")
        // `per_page` is kept within 1 to 100, so 0 asks for 1 post and 500 asks for 100.
        val max = limit.coerceIn(1, 100)
        val result = requestObject(profile, "GET", "/api/v4/channels/$id/posts?page=0&per_page=$max")
        val order = result.optJSONArray("order") ?: JSONArray()
        val posts = result.optJSONObject("posts") ?: JSONObject()
        val out = JSONArray()
        // Walks the server's `order` id list and looks up each id in the `posts` map, skipping ids
        // with no object. The output keeps that order and copies only six fields.
        for (index in 0 until order.length()) {
            val post = posts.optJSONObject(order.optString(index)) ?: continue
            out.put(JSONObject().apply {
                put("id", post.optString("id"))
                put("user_id", post.optString("user_id"))
                put("message", post.optString("message"))
                put("create_at", post.optLong("create_at"))
                put("update_at", post.optLong("update_at"))
                put("root_id", post.optString("root_id"))
            })
        }
        return out
    }

    fun send(profile: MattermostPrefs.Profile, channelId: String, message: String, rootId: String = ""): JSONObject {
        val channel = cleanId(channelId, "channel id")
        // The text is trimmed before both checks, so whitespace-only input fails with "Message
        // required", and the 16000 limit applies to the trimmed length.
        val text = message.trim()
        require(text.isNotBlank()) { "Message required" }
        require(text.length <= 16_000) { "Message is too long" }
        val body = JSONObject()
            .put("channel_id", channel)
            .put("message", text)
        // A blank `rootId` leaves `root_id` out, and a non-blank one must pass the same id rule as
        // the channel.
        if (rootId.isNotBlank()) body.put("root_id", cleanId(rootId, "root id"))
        return requestObject(profile, "POST", "/api/v4/posts", body)
    }

    private fun requestObject(
        profile: MattermostPrefs.Profile,
        method: String,
        path: String,
        body: JSONObject? = null
    ): JSONObject {
        // Trailing slashes are removed, so a base URL ending in "/" still gives a single slash
        // before "/api".
        val url = profile.baseUrl.trimEnd('/') + path
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${profile.token}")
            .header("Accept", "application/json")
            .header("User-Agent", "PhoneBridge/1.0.37")
            .apply {
                when (method) {
                    "GET" -> get()
                    "POST" -> post((body ?: JSONObject()).toString().toRequestBody(JSON))
                    else -> error("Unsupported Mattermost method")
                }
            }.build()

        // `execute` blocks the calling thread, and `use` closes the response on every path,
        // including the throw.
        HTTP.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Non-JSON responses are kept as a truncated "raw" field
            val parsed = runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
                .getOrElse { JSONObject().put("raw", raw.take(1_500)) }
            if (!response.isSuccessful) {
                // The error detail is taken from the server's `message`, then its `id`, then the
                // first 500 raw chars, and finally the HTTP status text.
                val detail = parsed.optString("message").ifBlank {
                    parsed.optString("id").ifBlank { raw.take(500) }
                }.ifBlank { response.message }
                throw IllegalStateException("Mattermost HTTP ${response.code}: $detail")
            }
            return parsed
        }
    }

    private fun cleanId(value: String, label: String): String {
        val id = value.trim()
        // Ids must be 1 to 128 letters, digits, underscores or hyphens, so "/" or "?" can never
        // reach the request path.
        require(id.matches(Regex("[A-Za-z0-9_-]{1,128}"))) { "Invalid $label" }
        return id
    }
}
