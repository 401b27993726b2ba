/*
 * Pairs the phone with a server URL entered in the UI and makes that server the active one. The
 * URL is normalised and checked, and the pairing request runs on the IO dispatcher. The returned
 * device credentials are then saved, the server transport is enabled, and the relay service is
 * started interactively. Any thrown error becomes the message text, and the busy flag is cleared
 * in every case.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.cylarex.phonebridge3.serverlink.ServerVirtualLinkProvider

suspend fun pairNewServer(
    ctx: Context,
    serverUrl: MutableState<String>,
    pairCode: MutableState<String>,
    serverName: MutableState<String>,
    serverOn: MutableState<Boolean>,
    showPair: MutableState<Boolean>,
    profiles: MutableState<List<RelayPrefs.ServerProfile>>,
    controllers: MutableState<List<OpenClawUiPrefs.Controller>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val base = serverUrl.value.trim().trimEnd('/')
        require(base.startsWith("https://") || base.startsWith("http://")) { "Server URL must start with https:// or http://" }
        val response = withContext(Dispatchers.IO) {
            postPairRequest(ctx, base, pairCode)
        }
        val previous = RelayPrefs.activeProfile(ctx)
        // Switching to another server: stop the relay and drop the old trusted link.
        if (previous?.base != base) {
            ctx.stopService(Intent(ctx, RelayService::class.java))
            previous?.let { ServerVirtualLinkProvider.removeTrustedDevice(ctx, it.base) }
        }
        // getString throws if device_id or device_token is missing, so nothing is saved and the
        // catch sets the message.
        RelayPrefs.savePair(ctx, base, response.getString("device_id"), response.getString("device_token"), serverName.value.trim().ifBlank { null })
        TransportPrefs.setServerEnabled(ctx, true)
        serverOn.value = true
        ServerVirtualLinkProvider.ensureTrustedDevice(ctx)
        RelayService.startInteractive(ctx, 180_000L)
        OpenClawUiPrefs.saveController(ctx, null)
        pairCode.value = ""
        serverName.value = ""
        showPair.value = false
        ServersFragment.refresh(ctx, profiles, serverUrl)
        // Cleared to match the saved controller being reset to null above.
        controllers.value = emptyList()
        message.value = "Server added and selected."
    } catch (error: Throwable) {
        message.value = error.message ?: "Pairing failed"
    } finally {
        busy.value = false
    }
}
