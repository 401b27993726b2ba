/*
 * Models one sync client from a server JSON payload and builds request bodies for changing its
 * sync settings. parseList reads the "clients" array into routes. updateBody produces a one-key
 * JSON object for one of three allowed setting names.
 */
package net.cylarex.phonebridge3

import org.json.JSONObject

data class SyncClientRoute(
    val id: String,
    val label: String,
    val kind: String,
    val lastSeen: Long,
    val phoneToClientClipboard: Boolean,
    val clientToPhoneClipboard: Boolean,
    val verificationCodes: Boolean,
) {
    companion object {
        private val UPDATE_FIELDS = setOf(
            "sync_phone_to_client_clipboard",
            "sync_client_to_phone_clipboard",
            "sync_verification_codes",
        )

        /**
         * Any field outside UPDATE_FIELDS throws IllegalArgumentException, so the only bodies
         * produced look like {"sync_verification_codes": false}.
         */
        fun updateBody(field: String, enabled: Boolean): JSONObject {
            require(field in UPDATE_FIELDS) { "Unsupported sync setting" }
            return JSONObject().put(field, enabled)
        }

        fun parseList(payload: JSONObject): List<SyncClientRoute> {
            val clients = payload.optJSONArray("clients") ?: return emptyList()
            return buildList {
                for (index in 0 until clients.length()) {
                    // Entries that are not objects, or whose trimmed id is blank, are skipped
                    // rather than failing the whole list.
                    val item = clients.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    if (id.isBlank()) continue
                    // A missing sync object acts as empty, so each flag falls back to true.
                    // Likewise a blank label becomes the id and a blank kind becomes "desktop".
                    val sync = item.optJSONObject("sync") ?: JSONObject()
                    add(
                        SyncClientRoute(
                            id = id,
                            label = item.optString("label").ifBlank { id },
                            kind = item.optString("kind", "desktop").ifBlank { "desktop" },
                            lastSeen = item.optLong("last_seen", 0),
                            phoneToClientClipboard = sync.optBoolean("phone_to_client_clipboard", true),
                            clientToPhoneClipboard = sync.optBoolean("client_to_phone_clipboard", true),
                            verificationCodes = sync.optBoolean("verification_codes", true),
                        )
                    )
                }
            }
        }
    }
}
