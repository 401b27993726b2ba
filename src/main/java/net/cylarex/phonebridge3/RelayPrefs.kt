/*
 * Keeps relay pairing state in one private SharedPreferences file. That state is a JSON list of
 * server profiles, the id of the active profile, legacy single-server keys, an update-server
 * override, per-profile SMS watermarks and update-install bookkeeping. The public profile readers
 * go through profiles() or activeProfile(), which first call ensureMigrated so that an install
 * holding only legacy device keys gets a profile built from them. Most calls that read or change
 * the active profile then copy it into the legacy keys through mirrorLegacy. Profile-list writes
 * use commit, while several single-key updates use apply.
 */
package net.cylarex.phonebridge3

import android.content.Context
import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object RelayPrefs {
    private const val PREFS = "phonebridge03"
    private const val DEFAULT_BASE = "https://relay.example"
    private const val PROFILES = "server_profiles_v1"
    private const val ACTIVE_PROFILE = "active_server_profile_v1"
    private const val PROFILES_MIGRATED = "server_profiles_migrated_v1"

    /**
     * One paired relay; base is held normalized, and id comes from profileId when the profile is
     * first created, so re-pairing the same base keeps the same id.
     */
    data class ServerProfile(
        val id: String,
        val name: String,
        val base: String,
        val deviceId: String,
        val token: String,
    )

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Strips surrounding whitespace and then every trailing slash, so a base written with or
     * without a final '/' gives one stored value and one id.
     */
    private fun normalize(server: String) = server.trim().trimEnd('/')
    /**
     * Hashes the normalized base as UTF-8 with SHA-256 and keeps the first 12 bytes as lowercase
     * hex, which gives a fixed 24-character id for each distinct base string.
     */
    private fun profileId(base: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalize(base).toByteArray(Charsets.UTF_8))
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    private fun defaultName(base: String): String {
        // URI parsing can throw on bad syntax, and runCatching turns that into null; a null or
        // blank host, as with text that has no scheme, falls back to the normalized base.
        val host = runCatching { URI(normalize(base)).host }.getOrNull()
        return host?.takeIf { it.isNotBlank() } ?: normalize(base)
    }

    private fun readProfiles(c: Context): MutableList<ServerProfile> {
        // A missing or blank stored list yields an empty list instead of a parse attempt.
        val raw = prefs(c).getString(PROFILES, "")?.takeIf { it.isNotBlank() } ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                val base = normalize(o.getString("base"))
                ServerProfile(
                    id = o.getString(""),
                    name = o.optString("name").ifBlank { defaultName(o.getString("base")) },
                    base = base,
                    deviceId = o.getString("device_id"),
                    token = o.getString("token"),
                )
            }
        } catch (_: Throwable) {
            // Any failure in any entry, such as malformed JSON or a missing required key, discards
            // the whole list, so callers see no profiles at all.
            mutableListOf()
        }
    }

    private fun writeProfiles(c: Context, profiles: List<ServerProfile>) {
        val arr = JSONArray()
        profiles.forEach { profile ->
            arr.put(
                JSONObject()
                    .put("", profile.id)
                    .put("name", profile.name)
                    .put("base", profile.base)
                    .put("device_id", profile.deviceId)
                    .put("token", profile.token)
            )
        }
        // commit writes synchronously, so later reads in the same call see the new list.
        prefs(c).edit().putString(PROFILES, arr.toString()).commit()
    }

    /**
     * Copies a profile into the legacy keys and writes only when one of the four values differs,
     * so repeated calls with the same profile cost a read and no write.
     */
    private fun mirrorLegacy(c: Context, profile: ServerProfile?) {
        val preferences = prefs(c)
        if (profile == null) {
            if (preferences.contains("relay") || preferences.contains("device_id") || preferences.contains("device_token")) {
                // pair_server is kept on purpose, so pairServer still reports the last server
                // after the final profile is removed.
                preferences.edit().remove("relay").remove("device_id").remove("device_token").commit()
            }
            return
        }
        val changed = preferences.getString("relay", "") != profile.base ||
            preferences.getString("pair_server", "") != profile.base ||
            preferences.getString("device_id", "") != profile.deviceId ||
            preferences.getString("device_token", "") != profile.token
        if (changed) {
            preferences.edit()
                .putString("relay", profile.base)
                .putString("pair_server", profile.base)
                .putString("device_id", profile.deviceId)
                .putString("device_token", profile.token)
                .commit()
        }
    }

    /**
     * Builds a profile from the legacy keys at most once, and otherwise repairs an active id that
     * names no stored profile.
     */
    private fun ensureMigrated(c: Context) {
        val preferences = prefs(c)
        val profiles = readProfiles(c)
        if (profiles.isEmpty()) {
            val id = preferences.getString("device_id", "") ?: ""
            val token = preferences.getString("device_token", "") ?: ""
            // Only a never-migrated install has legacy keys to turn into a profile; after that they only mirror one.
            if (id.isNotBlank() && token.isNotBlank() && !preferences.getBoolean(PROFILES_MIGRATED, false)) {
                // The base prefers relay, then pair_server, then the default, and is normalized
                // before it is hashed into the id.
                val base = normalize(
                    preferences.getString("relay", null)
                        ?: preferences.getString("pair_server", DEFAULT_BASE)
                        ?: DEFAULT_BASE
                )
                val profile = ServerProfile(profileId(base), defaultName(base), base, id, token)
                writeProfiles(c, listOf(profile))
                preferences.edit().putString(ACTIVE_PROFILE, profile.id)
                    .putBoolean(PROFILES_MIGRATED, true)
                    .commit()
                // The flag was already set in this edit, so the check below is skipped.
                return
            }
        } else {
            val active = preferences.getString(ACTIVE_PROFILE, "") ?: ""
            // This covers an active id left pointing at a profile that no longer exists, and
            // resets it to the first profile.
            if (active.isBlank() || profiles.none { it.id == active }) {
                preferences.edit().putString(ACTIVE_PROFILE, profiles.first().id).commit()
            }
        }
        // The flag is also set when there was nothing to migrate, so device keys that appear later
        // are never turned into a profile here.
        if (!preferences.getBoolean(PROFILES_MIGRATED, false)) {
            preferences.edit().putBoolean(PROFILES_MIGRATED, true).commit()
        }
    }

    fun profiles(c: Context): List<ServerProfile> {
        ensureMigrated(c)
        return readProfiles(c)
    }

    fun activeProfile(c: Context): ServerProfile? {
        ensureMigrated(c)
        val profiles = readProfiles(c)
        if (profiles.isEmpty()) return null
        val preferences = prefs(c)
        val active = preferences.getString(ACTIVE_PROFILE, "") ?: ""
        val selected = profiles.firstOrNull { it.id == active } ?: profiles.first()
        // The fallback choice is saved asynchronously, and mirrorLegacy runs on every call, so a
        // plain read can also write the legacy keys.
        if (active != selected.id) {
            prefs(c).edit().putString(ACTIVE_PROFILE, selected.id).apply()
        }
        mirrorLegacy(c, selected)
        return selected
    }

    fun selectServer(c: Context, id: String): Boolean {
        // An unknown id returns false and changes nothing.
        val profile = profiles(c).firstOrNull { it.id == id } ?: return false
        prefs(c).edit().putString(ACTIVE_PROFILE, profile.id).commit()
        mirrorLegacy(c, profile)
        return true
    }

    fun renameServer(c: Context, id: String, name: String): Boolean {
        val profiles = profiles(c).toMutableList()
        val index = profiles.indexOfFirst { it.id == id }
        if (index < 0) return false
        val old = profiles[index]
        // A blank name resets to the host default, and names are capped at 80 characters.
        val clean = name.trim().ifBlank { defaultName(old.base) }.take(80)
        profiles[index] = old.copy(name = clean)
        writeProfiles(c, profiles)
        // activeProfile reads the list just written and mirrors it itself, so this second mirror
        // finds nothing changed.
        if (activeProfile(c)?.id == id) mirrorLegacy(c, profiles[index])
        return true
    }

    fun removeServer(c: Context, id: String): Boolean {
        val profiles = profiles(c).toMutableList()
        val removed = profiles.firstOrNull { it.id == id } ?: return false
        profiles.removeAll { it.id == id }
        writeProfiles(c, profiles)
        // The removed profile's SMS watermark is dropped along with it.
        prefs(c).edit().remove("relay_sms_last_id_${removed.id}").apply()
        // Selection moves only when the removed profile was active; the new active profile is the
        // first one left, or none, which clears the legacy device keys.
        if (prefs(c).getString(ACTIVE_PROFILE, "") == id) {
            val next = profiles.firstOrNull()
            if (next == null) {
                prefs(c).edit().remove(ACTIVE_PROFILE).apply()
                mirrorLegacy(c, null)
            } else {
                prefs(c).edit().putString(ACTIVE_PROFILE, next.id).apply()
                mirrorLegacy(c, next)
            }
        }
        return true
    }

    /**
     * pairServer is reached only when no profile exists.
     */
    fun base(c: Context): String = activeProfile(c)?.base ?: pairServer(c)
    /**
     * A stored pair_server value wins; the fallback is used only when that key is absent, and
     * computing it calls activeProfile, which may itself write.
     */
    fun pairServer(c: Context): String =
        (prefs(c).getString(
            "pair_server",
            activeProfile(c)?.base ?: DEFAULT_BASE
        ) ?: DEFAULT_BASE).trimEnd('/')
    fun defaultServer(): String = DEFAULT_BASE
    // Update server set explicitly by the user; empty when none is set.
    fun updateServerOverride(c: Context): String =
        (prefs(c).getString("update_server_url_v1", "") ?: "").trim().trimEnd('/')
    /**
     * An explicit override wins; otherwise the active profile's base is used, or pairServer when
     * no profile exists.
     */
    fun updateServer(c: Context): String = updateServerOverride(c).ifBlank { base(c) }
    fun setUpdateServer(c: Context, server: String?) {
        val clean = (server ?: "").trim().trimEnd('/')
        // A null or blank server removes the override, so updateServer goes back to base.
        prefs(c).edit().apply { if (clean.isBlank()) remove("update_server_url_v1") else putString("update_server_url_v1", clean) }.apply()
    }
    // Paired profile whose base matches the update server, if any.
    fun updateProfile(c: Context): ServerProfile? {
        val server = normalize(updateServer(c))
        // Both sides are normalized and compared ignoring case, and the first match is returned.
        return profiles(c).firstOrNull { normalize(it.base).equals(server, ignoreCase = true) }
    }
    fun updateDeviceId(c: Context): String = updateProfile(c)?.deviceId ?: ""
    fun updateToken(c: Context): String = updateProfile(c)?.token ?: ""
    /**
     * Only pair_server changes; the profiles and the active id stay as they are.
     */
    fun setPairServer(c: Context, server: String) = prefs(c).edit().putString("pair_server", normalize(server)).apply()
    fun deviceId(c: Context): String = activeProfile(c)?.deviceId ?: ""
    fun token(c: Context): String = activeProfile(c)?.token ?: ""
    fun paired(c: Context): Boolean = activeProfile(c) != null

    fun savePair(
        c: Context,
        server: String,
        deviceId: String,
        token: String,
        name: String? = null,
    ): ServerProfile {
        val base = normalize(server)
        val profiles = profiles(c).toMutableList()
        // An existing profile is matched by base ignoring case, so re-pairing keeps its id and,
        // when no new name is given, its name.
        val index = profiles.indexOfFirst { it.base.equals(base, ignoreCase = true) }
        val existing = profiles.getOrNull(index)
        val profile = ServerProfile(
            id = existing?.id ?: profileId(base),
            name = name?.trim()?.takeIf { it.isNotBlank() }?.take(80)
                ?: existing?.name
                ?: defaultName(base),
            base = base,
            deviceId = deviceId,
            token = token,
        )
        // An index of -1 means no match, so the profile is appended.
        if (index >= 0) profiles[index] = profile else profiles.add(profile)
        writeProfiles(c, profiles)
        // The saved profile always becomes active, and its base is recorded as pair_server.
        prefs(c).edit()
            .putString(ACTIVE_PROFILE, profile.id)
            .putString("pair_server", base)
            .commit()
        mirrorLegacy(c, profile)
        return profile
    }

    fun clearPair(c: Context) {
        // Only the active profile is removed; any others stay, and the first of them becomes
        // active.
        activeProfile(c)?.let { removeServer(c, it.id) }
    }
    private fun smsKey(c: Context): String =
        activeProfile(c)?.let { "relay_sms_last_id_${it.id}" } ?: "relay_sms_last_id"

    // Migrates the legacy watermark keys into the per-profile key. A legacy value
    // stored as a String is parsed and stored as a real Long.
    fun smsLastId(c: Context): Long {
        val preferences = prefs(c)
        val key = smsKey(c)
        // Migration runs only when a profile is active and its own key is still missing.
        if (!preferences.contains(key) && key != "relay_sms_last_id") {
            val migrated = when {
                preferences.contains("relay_sms_last_id") -> try {
                    // A value stored under another type makes getLong throw, and it is then
                    // treated as 0.
                    preferences.getLong("relay_sms_last_id", 0L)
                } catch (_: Throwable) { 0L }
                preferences.contains("sms_watermark") -> try {
                    preferences.getLong("sms_watermark", 0L)
                } catch (_: Throwable) {
                    // A watermark stored as a String is parsed; text that is not a number gives 0.
                    preferences.getString("sms_watermark", "0")?.toLongOrNull() ?: 0L
                }
                else -> 0L
            }
            // A zero result is not stored, so migration is tried again on later calls. The legacy
            // keys are never deleted, so each profile that lacks its own key inherits the same
            // legacy value.
            if (migrated > 0L) {
                preferences.edit().putLong(key, migrated).apply()
                return migrated
            }
        }
        return preferences.getLong(key, 0L)
    }
    /**
     * The key is chosen when this is called, so switching the active profile changes which
     * watermark is written.
     */
    fun setSmsLastId(c: Context, id: Long) = prefs(c).edit().putLong(smsKey(c), id).apply()

    // Path and version of a downloaded update awaiting installation.
    fun pendingUpdatePath(c: Context): String = prefs(c).getString("pending_update_path", "") ?: ""
    fun pendingUpdateVersion(c: Context): String = prefs(c).getString("pending_update_version", "") ?: ""
    fun setPendingUpdate(c: Context, path: String, version: String) = prefs(c).edit()
        .putString("pending_update_path", path)
        .putString("pending_update_version", version)
        .apply()
    /**
     * Clears both pending-update values together so that a path is never left without its version.
     */
    fun clearPendingUpdate(c: Context) = prefs(c).edit().remove("pending_update_path").remove("pending_update_version").apply()
    fun lastInstallerVersionCode(c: Context): Long = prefs(c).getLong("last_installer_version_code", 0L)
    fun lastInstallerOpenedAt(c: Context): Long = prefs(c).getLong("last_installer_opened_at", 0L)
    /**
     * Records the version code and the wall-clock time in milliseconds when the installer was
     * opened.
     */
    fun markInstallerOpened(c: Context, versionCode: Long) = prefs(c).edit()
        .putLong("last_installer_version_code", versionCode)
        .putLong("last_installer_opened_at", System.currentTimeMillis())
        .apply()
    /**
     * Removes both installer records, so the two readers return 0 again.
     */
    fun clearInstallerGuard(c: Context) = prefs(c).edit()
        .remove("last_installer_version_code")
        .remove("last_installer_opened_at")
        .apply()
}
