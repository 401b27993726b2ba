/*
 * Pairs the phone with a relay server, using the URL and code held in Compose state, and makes
 * that server the active one. The pairing call runs on the IO dispatcher. The old server's service
 * and trusted device are dropped only after the reply holds both a device id and a token. The new
 * pair is then saved, server transport is enabled and the relay is started, before the form is
 * cleared and the profiles are reloaded. Any failure becomes the message, and busy is reset either
 * way.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.cylarex.phonebridge3.serverlink.ServerVirtualLinkProvider

import org.json.JSONArray
import org.json.JSONObject

suspend fun addServer(
    ctx: Context,
    serverUrl: MutableState<String>,
    pairCode: MutableState<String>,
    serverName: MutableState<String>,
    showPairForm: MutableState<Boolean>,
    profiles: MutableState<List<RelayPrefs.ServerProfile>>,
    paired: MutableState<Boolean>,
    controllers: MutableState<JSONArray>,
    statusState: MutableState<JSONObject?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    val normalized = serverUrl.value.trim().trimEnd('/')
    try {
        require(normalized.startsWith("https://") || normalized.startsWith("http://")) { "Server URL must start with https:// or http://" }
        val response = withContext(Dispatchers.IO) { pairRequest(ctx, normalized, pairCode) }
        // A missing field throws here, before the old server is stopped or anything is saved.
        val deviceId = response.getString("device_id")
        val token = response.getString("device_token")

        val previous = RelayPrefs.activeProfile(ctx)
        // With no active profile, null differs from the URL, so the service is still stopped while
        // the trusted-device removal is skipped.
        if (previous?.base != normalized) {
            ctx.stopService(Intent(ctx, RelayService::class.java))
            previous?.let { ServerVirtualLinkProvider.removeTrustedDevice(ctx, it.base) }
        }

        RelayPrefs.savePair(
            ctx,
            normalized,
            deviceId,
            token,
            serverName.value.trim().ifBlank { null }
        )
        TransportPrefs.setServerEnabled(ctx, true)
        ServerVirtualLinkProvider.ensureTrustedDevice(ctx)
        RelayService.startInteractive(ctx, 180_000L)
        pairCode.value = ""
        showPairForm.value = false
        refreshProfiles(ctx, profiles, paired, serverUrl, controllers, statusState)
        message.value = "Server added and selected. Existing server pairings were preserved."
    } catch (exception: Throwable) {
        // A failed require lands here too, so its hint about the URL scheme is shown as the
        // message.
        message.value = exception.message ?: "Pairing failed"
    } finally {
        busy.value = false
    }
}
