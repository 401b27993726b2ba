/*
 * Sends a message through OpenClawOperatorClient in the saved session and returns its string
 * result.
 */
package net.cylarex.phonebridge3

import android.content.Context

suspend fun sendChatMessage(ctx: Context, profile: OpenClawNodePrefs.Profile, msg: String): String {
    return OpenClawOperatorClient.sendChat(ctx, profile, OpenClawUiPrefs.sessionKey(ctx), msg)
}
