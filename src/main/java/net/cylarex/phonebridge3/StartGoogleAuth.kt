/*
 * Asks the paired relay server for a Google authorization link for this device and opens it in a
 * viewing activity. Each outcome, success or error, is reported through onMessage, and busy is
 * cleared afterwards.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun startGoogleAuth(
    onMessage: (String) -> Unit,
    ctx: Context,
    busy: (Boolean) -> Unit
) {
    runCatching {
        val id = RelayPrefs.deviceId(ctx)
        // A blank device id means there is no pairing, so no request is sent.
        require(id.isNotBlank()) { "Pair PhoneBridge to a server first." }
        val response = withContext(Dispatchers.IO) {
            RelayHttp.post(ctx, "/api/device/$id/email/google-oauth", JSONObject(), readTimeoutMs = 30_000)
        }
        val url = response.optString("auth_url")
        // An empty link or one on any other host fails here instead of being opened.
        require(url.startsWith("https://accounts.google.com/")) {
            "PhoneBridge server did not return a Google authorization link."
        }
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        "Google authorization opened. Approve Gmail sending, then return to PhoneBridge."
    }.onSuccess(onMessage)
        .onFailure { onMessage(it.message ?: "Could not start Gmail authorization.") }
    busy(false)
}
