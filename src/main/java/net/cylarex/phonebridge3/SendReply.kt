/*
 * Sends a message through OpenClawServerRelay to the selected agent in the saved session, without
 * suspending.
 */
package net.cylarex.phonebridge3

import android.content.Context

fun sendReply(ctx: Context, msg: String): String {
    return OpenClawServerRelay.sendChat(ctx, OpenClawUiPrefs.selectedAgentId(ctx), msg, OpenClawUiPrefs.sessionKey(ctx))
}
