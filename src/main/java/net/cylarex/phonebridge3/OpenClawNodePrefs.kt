/*
 * Keeps OpenClaw gateway profiles, a short memory of recently used servers, and per-profile
 * connection status as JSON strings in one private SharedPreferences file. Every profile read goes
 * through profiles(), which first seeds a built-in disabled profile once and then runs a one-time
 * migration before parsing. Changes read the whole profile list, edit it in memory and rewrite the
 * full JSON array. save, remove and a "connected" status also push the profile into the recent
 * memory. Stored JSON that fails to parse gives an empty list or map instead of an exception,
 * while a bad URL passed to save throws.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.UUID

object OpenClawNodePrefs {
    private const val PREFS = "openclaw_native_nodes_v1"
    private const val PROFILES = "profiles"
    private const val STATUS = "status"
    private const val DEFAULTS_SEEDED = "defaults_seeded_v1"
    private const val RELAY_PRIMARY_MIGRATED = "relay_primary_migrated_v1"
    private const val RECENT = "recent_server_memory"
    /**
     * Caps both how many recent entries are stored and how many recent() returns.
     */
    private const val MAX_RECENT = 8
    private const val BUILTIN_VM103_ID = "builtin-vm103-openclaw"
    private const val BUILTIN_VM103_URL = "wss://openclaw-gateway.example"

    /**
     * Both tokens and the password are stored as plain JSON strings. save carries deviceToken over
     * from the existing profile, so only setDeviceToken and clearDeviceToken change it.
     */
    data class Profile(
        val id: String,
        val name: String,
        val url: String,
        val gatewayToken: String,
        val password: String,
        val deviceToken: String,
        val enabled: Boolean,
        val displayName: String,
    )

    data class MemoryEntry(
        val name: String,
        val url: String,
        val displayName: String,
        val enabled: Boolean,
        val lastUsedAt: Long,
        val lastConnectedAt: Long,
    )

    /**
     * These defaults match exactly the combination that setStatus treats as "no status" and
     * deletes.
     */
    data class Status(
        val state: String = "stopped",
        val message: String = "",
        val requestId: String = "",
        val updatedAt: Long = 0L,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun normalizeUrl(input: String): String {
        var raw = input.trim().trimEnd('/')
        require(raw.isNotBlank()) { "OpenClaw gateway URL required" }
        if (!raw.contains("://")) {
            raw = "wss://$raw"
        }
        if (raw.startsWith("https://", ignoreCase = true)) {
            raw = "wss://${raw.substring(8)}"
        } else if (raw.startsWith("http://", ignoreCase = true)) {
            raw = "ws://${raw.substring(7)}"
        }
        val uri = URI(raw)
        require(uri.scheme.equals("ws", true) || uri.scheme.equals("wss", true)) {
            "Gateway URL must use ws:// or wss://"
        }
        require(!uri.host.isNullOrBlank()) { "Gateway URL must include a host" }
        return raw
    }

    /**
     * Collapses runs of whitespace in the device string to one space and caps the result at 120
     * characters, the same cap save applies to display names.
     */
    private fun defaultDisplayName(): String =
        "PhoneBridge ${Build.MANUFACTURER} ${Build.MODEL}".replace(Regex("\\s+"), " ").trim().take(120)

    /**
     * The seeded flag is set even when profiles already exist, so this is decided only once.
     * Stored JSON that cannot be parsed counts as no profiles, and write then replaces it with the
     * single default profile.
     */
    private fun seedDefaultsIfNeeded(context: Context) {
        val preferences = prefs(context)
        if (preferences.getBoolean(DEFAULTS_SEEDED, false)) return
        val hasProfiles = runCatching {
            JSONArray(preferences.getString(PROFILES, "[]") ?: "[]").length() > 0
        }.getOrDefault(false)
        if (!hasProfiles) {
            val defaultProfile = Profile(
                id = BUILTIN_VM103_ID,
                name = "VM103 Direct (Tailscale fallback)",
                url = BUILTIN_VM103_URL,
                gatewayToken = "",
                password = "",
                deviceToken = "",
                enabled = false,
                displayName = defaultDisplayName(),
            )
            write(context, listOf(defaultProfile))
            // remember reads only the recent list and never profiles(), so this call does not
            // re-enter seeding.
            remember(context, defaultProfile)
        }
        preferences.edit().putBoolean(DEFAULTS_SEEDED, true).apply()
    }

    private fun migrateRelayPrimaryIfNeeded(context: Context) {
        val preferences = prefs(context)
        // Like seeding, this flag is set after the attempt whether or not parsing succeeded, so
        // the migration runs at most once.
        if (preferences.getBoolean(RELAY_PRIMARY_MIGRATED, false)) return
        val raw = preferences.getString(PROFILES, "[]") ?: "[]"
        // Disable stored profiles pointing at the built-in direct gateway and give them the fallback name.
        runCatching {
            val array = JSONArray(raw)
            var touched = false
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val normalized = runCatching { normalizeUrl(item.optString("url")) }.getOrNull()
                if (normalized.equals(BUILTIN_VM103_URL, true)) {
                    item.put("enabled", false)
                    val name = item.optString("name")
                    // Custom names are kept unless they are blank or mention VM103.
                    if (name.isBlank() || name.contains("VM103", true)) {
                        item.put("name", "VM103 Direct (Tailscale fallback)")
                    }
                    touched = true
                }
            }
            if (touched) {
                preferences.edit().putString(PROFILES, array.toString()).apply()
            }
            touched
        }.getOrDefault(false)
        preferences.edit().putBoolean(RELAY_PRIMARY_MIGRATED, true).apply()
    }

    /**
     * The whole list is parsed inside one runCatching, so a single item missing "id" or "url"
     * makes this return an empty list. A missing "enabled" reads as true.
     */
    fun profiles(context: Context): List<Profile> {
        seedDefaultsIfNeeded(context)
        migrateRelayPrimaryIfNeeded(context)
        val raw = prefs(context).getString(PROFILES, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                Profile(
                    id = item.getString("id"),
                    name = item.optString("name").ifBlank { URI(item.getString("url")).host ?: "OpenClaw" },
                    url = normalizeUrl(item.getString("url")),
                    gatewayToken = item.optString("gateway_token"),
                    password = item.optString("password"),
                    deviceToken = item.optString("device_token"),
                    enabled = item.optBoolean("enabled", true),
                    displayName = item.optString("display_name").ifBlank { defaultDisplayName() },
                )
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Entries are ranked by last connection, then by last use, and the limit is clamped to 1..8.
     * So limit 0 still returns one entry and limit 20 returns at most eight.
     */
    fun recent(context: Context, limit: Int = MAX_RECENT): List<MemoryEntry> {
        val raw = prefs(context).getString(RECENT, "[]") ?: "[]"
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                MemoryEntry(
                    name = item.optString("name").take(80),
                    url = normalizeUrl(item.getString("url")),
                    displayName = item.optString("display_name").take(120),
                    enabled = item.optBoolean("enabled", true),
                    lastUsedAt = item.optLong("last_used_at", 0L),
                    lastConnectedAt = item.optLong("last_connected_at", 0L),
                )
            }
        }.getOrElse { emptyList() }
            .sortedWith(compareByDescending<MemoryEntry> { it.lastConnectedAt }.thenByDescending { it.lastUsedAt })
            .take(limit.coerceIn(1, MAX_RECENT))
    }

    fun lastMemory(context: Context): MemoryEntry? = recent(context, 1).firstOrNull()

    /**
     * Deduplicates by case-insensitive URL and puts the new entry first. It keeps the earlier
     * lastConnectedAt unless connected is true. recent() re-sorts on read, so an entry used now
     * but never connected can still rank below older connected ones.
     */
    private fun remember(context: Context, profile: Profile, connected: Boolean = false) {
        val now = System.currentTimeMillis()
        val previous = recent(context, MAX_RECENT).toMutableList()
        val old = previous.firstOrNull { it.url.equals(profile.url, ignoreCase = true) }
        previous.removeAll { it.url.equals(profile.url, ignoreCase = true) }
        previous.add(
            0,
            MemoryEntry(
                name = profile.name.take(80),
                url = profile.url,
                displayName = profile.displayName.take(120),
                enabled = profile.enabled,
                lastUsedAt = now,
                lastConnectedAt = if (connected) now else old?.lastConnectedAt ?: 0L,
            ),
        )
        val array = JSONArray()
        // The list holds at most eight entries plus the new one, so this drops at most one entry,
        // the last in recent()'s order.
        previous.take(MAX_RECENT).forEach {
            array.put(
                JSONObject()
                    .put("name", it.name)
                    .put("url", it.url)
                    .put("display_name", it.displayName)
                    .put("enabled", it.enabled)
                    .put("last_used_at", it.lastUsedAt)
                    .put("last_connected_at", it.lastConnectedAt),
            )
        }
        prefs(context).edit().putString(RECENT, array.toString()).apply()
    }

    /**
     * Replaces the stored array as a whole, so callers must pass the complete list and not only
     * the changed profiles.
     */
    private fun write(context: Context, items: List<Profile>) {
        val array = JSONArray()
        for (profile in items) {
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("url", profile.url)
                    .put("gateway_token", profile.gatewayToken)
                    .put("password", profile.password)
                    .put("device_token", profile.deviceToken)
                    .put("enabled", profile.enabled)
                    .put("display_name", profile.displayName),
            )
        }
        prefs(context).edit().putString(PROFILES, array.toString()).apply()
    }

    /**
     * A null or unknown id never matches a stored profile, so a new UUID is issued. The token and
     * name are trimmed but the password is not. A blank name falls back to the URL host.
     */
    fun save(
        context: Context,
        id: String? = null,
        name: String,
        url: String,
        gatewayToken: String,
        password: String,
        enabled: Boolean = true,
        displayName: String = "",
    ): Profile {
        val normalizedUrl = normalizeUrl(url)
        val current = profiles(context).toMutableList()
        val index = current.indexOfFirst { it.id == id }
        val previous = current.getOrNull(index)
        val profile = Profile(
            id = previous?.id ?: UUID.randomUUID().toString(),
            name = name.trim().ifBlank { URI(normalizedUrl).host ?: "OpenClaw" }.take(80),
            url = normalizedUrl,
            gatewayToken = gatewayToken.trim(),
            password = password,
            deviceToken = previous?.deviceToken.orEmpty(),
            enabled = enabled,
            displayName = displayName.trim().ifBlank { previous?.displayName ?: defaultDisplayName() }.take(120),
        )
        // Updating in place keeps the profile's position in the stored order.
        if (index >= 0) current[index] = profile else current.add(profile)
        write(context, current)
        remember(context, profile)
        return profile
    }

    /**
     * The removed profile is remembered first so its server stays in recent memory. Passing a
     * default Status then deletes its status entry, because setStatus drops that combination.
     */
    fun remove(context: Context, id: String): Boolean {
        val current = profiles(context).toMutableList()
        val removed = current.firstOrNull { it.id == id }
        val changed = current.removeAll { it.id == id }
        if (changed) {
            if (removed != null) remember(context, removed)
            write(context, current)
            setStatus(context, id, Status())
        }
        return changed
    }

    /**
     * Only the flag changes: recent memory and status are left untouched.
     */
    fun setEnabled(context: Context, id: String, enabled: Boolean): Boolean {
        val current = profiles(context).toMutableList()
        val index = current.indexOfFirst { it.id == id }
        if (index < 0) return false
        current[index] = current[index].copy(enabled = enabled)
        write(context, current)
        return true
    }

    /**
     * An unknown id is ignored silently, with no error and no write.
     */
    fun setDeviceToken(context: Context, id: String, token: String) {
        val current = profiles(context).toMutableList()
        val index = current.indexOfFirst { it.id == id }
        if (index < 0) return
        current[index] = current[index].copy(deviceToken = token)
        write(context, current)
    }

    fun clearDeviceToken(context: Context, id: String) = setDeviceToken(context, id, "")

    /**
     * A JSON object keyed by profile id. Corrupt JSON gives an empty object, so the next setStatus
     * rewrites it from scratch.
     */
    private fun statusMap(context: Context): JSONObject =
        runCatching { JSONObject(prefs(context).getString(STATUS, "{}") ?: "{}") }.getOrElse { JSONObject() }

    fun status(context: Context, id: String): Status {
        val item = statusMap(context).optJSONObject(id) ?: return Status()
        return Status(
            state = item.optString("state", "stopped"),
            message = item.optString("message"),
            requestId = item.optString("request_id"),
            updatedAt = item.optLong("updated_at", 0L),
        )
    }

    /**
     * A "connected" state for a known profile refreshes its lastConnectedAt in recent memory. A
     * stopped state with a blank message and blank request id removes the entry, which keeps the
     * map limited to active profiles. A non-positive updatedAt is replaced by the current time.
     */
    fun setStatus(context: Context, id: String, status: Status) {
        if (status.state == "connected") {
            profiles(context).firstOrNull { it.id == id }?.let { remember(context, it, connected = true) }
        }
        val map = statusMap(context)
        if (status.state == "stopped" && status.message.isBlank() && status.requestId.isBlank()) {
            map.remove(id)
        } else {
            map.put(
                id,
                JSONObject()
                    .put("state", status.state)
                    .put("message", status.message.take(500))
                    .put("request_id", status.requestId.take(160))
                    .put("updated_at", status.updatedAt.takeIf { it > 0 } ?: System.currentTimeMillis()),
            )
        }
        prefs(context).edit().putString(STATUS, map.toString()).apply()
    }
}
