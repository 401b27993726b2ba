/*
 * Keeps Mattermost connection profiles and a per-profile connection status in one private
 * SharedPreferences file, as two JSON strings: an array of profiles and an object of statuses
 * keyed by profile id. Every read parses the whole stored string, and every change rewrites it in
 * full. save and remove load the current list through profiles, change it, and store it back
 * through write. remove also clears the profile's status through setStatus, so the two stores stay
 * keyed by the same ids.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.UUID

object MattermostPrefs {
    private const val PREFS = "mattermost_connections_v1"
    private const val PROFILES = "profiles"
    private const val STATUS = "status"

    data class Profile(
        val id: String,
        val name: String,
        val baseUrl: String,
        val token: String,
        val defaultChannelId: String,
    )

    data class Status(
        val state: String = "untested",
        val message: String = "",
        val username: String = "",
        val userId: String = "",
        val updatedAt: Long = 0,
    )

    fun normalizeBaseUrl(input: String): String {
        var candidate = input.trim().trimEnd('/')
        require(candidate.isNotBlank()) { "Mattermost base URL required" }
        if (!candidate.contains("://")) candidate = "https://$candidate"
        /**
         * A malformed URI makes this constructor throw, and each failed require throws
         * IllegalArgumentException with its message, so callers see an exception rather than a
         * flag.
         */
        val uri = URI(candidate)
        val scheme = uri.scheme
        require(scheme.equals("http", true) || scheme.equals("https", true)) {
            "Mattermost URL must use http:// or https://"
        }
        require(!uri.host.isNullOrBlank()) { "Mattermost URL must include a host" }
        return candidate
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun profiles(context: Context): List<Profile> {
        val prefs = prefs(context)
        // The whole parse is wrapped at once: one bad entry, such as a missing id or an unusable
        // base_url, makes the result an empty list rather than skipping only that entry.
        return runCatching {
            val values = JSONArray(prefs.getString(PROFILES, "[]") ?: "[]")
            (0 until values.length()).map { index ->
                val value = values.getJSONObject(index)
                Profile(
                    id = value.getString("id"),
                    name = value.optString("name").ifBlank {
                        // A blank stored name falls back to the URL's host, or to "Mattermost" if
                        // the URL has no host.
                        URI(value.getString("base_url")).host ?: "Mattermost"
                    },
                    baseUrl = normalizeBaseUrl(value.getString("base_url")),
                    token = value.optString("token"),
                    defaultChannelId = value.optString("default_channel_id"),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole stored array with the given list, so callers must pass every profile they
     * want to keep.
     */
    private fun write(context: Context, items: List<Profile>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("base_url", item.baseUrl)
                .put("token", item.token)
                .put("default_channel_id", item.defaultChannelId))
        }
        prefs(context).edit().putString(PROFILES, array.toString()).apply()
    }

    fun save(
        context: Context,
        id: String? = null,
        name: String,
        baseUrl: String,
        token: String,
        defaultChannelId: String,
    ): Profile {
        val normalized = normalizeBaseUrl(baseUrl)
        val cleanToken = token.trim()
        require(cleanToken.isNotBlank()) { "Mattermost access token required" }
        val all = profiles(context).toMutableList()
        // A null or unknown id yields -1, which makes save create a new profile with a random
        // UUID.
        val index = all.indexOfFirst { it.id == id }
        val profile = Profile(
            id = all.getOrNull(index)?.id ?: UUID.randomUUID().toString(),
            name = name.trim().ifBlank { URI(normalized).host ?: "Mattermost" }.take(80),
            baseUrl = normalized,
            token = cleanToken,
            defaultChannelId = defaultChannelId.trim().take(128),
        )
        // An existing profile is replaced in place, so the list keeps its order.
        if (index >= 0) all[index] = profile else all.add(profile)
        write(context, all)
        return profile
    }

    fun remove(context: Context, id: String): Boolean {
        val all = profiles(context).toMutableList()
        val removed = all.removeAll { it.id == id }
        if (removed) {
            write(context, all)
            // The default Status matches the empty case in setStatus, so this deletes the stored
            // entry.
            setStatus(context, id, Status())
        }
        return removed
    }

    /**
     * Unparseable stored status JSON is treated as empty, so the next setStatus overwrites it.
     */
    private fun statusMap(context: Context): JSONObject = runCatching {
        JSONObject(prefs(context).getString(STATUS, "{}") ?: "{}")
    }.getOrElse { JSONObject() }

    fun status(context: Context, id: String): Status {
        // An id with no stored entry reads as the default "untested" status.
        val value = statusMap(context).optJSONObject(id) ?: return Status()
        return Status(
            state = value.optString("state", "untested"),
            message = value.optString("message"),
            username = value.optString("username"),
            userId = value.optString("user_id"),
            updatedAt = value.optLong("updated_at"),
        )
    }

    fun setStatus(context: Context, id: String, status: Status) {
        val all = statusMap(context)
        // A default, empty status is dropped rather than stored
        if (status.state == "untested" && status.message.isBlank() && status.username.isBlank()) {
            all.remove(id)
        } else {
            all.put(id, JSONObject()
                .put("state", status.state)
                .put("message", status.message.take(500))
                .put("username", status.username.take(128))
                .put("user_id", status.userId.take(128))
                .put("updated_at", if (status.updatedAt > 0) status.updatedAt else System.currentTimeMillis()))
        }
        prefs(context).edit().putString(STATUS, all.toString()).apply()
    }
}
