/*
 * Asks the relay for a DesktopBridge invite for the active profile's device, with a 15-minute TTL.
 */
package net.cylarex.phonebridge3

import android.content.Context

import org.json.JSONObject

suspend fun requestDesktopInvite(
    ctx: Context,
    active: RelayPrefs.ServerProfile
) = RelayHttp.post(
    ctx,
    "/api/device/${active.deviceId}/desktop-pair-invite",
    JSONObject()
        .put("label", "DesktopBridge")
        .put("ttl_minutes", 15)
)
