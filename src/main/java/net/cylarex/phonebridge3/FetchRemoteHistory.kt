/*
 * Fetches chat entries through OpenClawOperatorClient for the given profile and the saved session
 * key, passing 100.
 */
package net.cylarex.phonebridge3

import android.content.Context
import net.cylarex.phonebridge3.OpenClawUiPrefs.ChatEntry

suspend fun fetchRemoteHistory(ctx: Context, profile: OpenClawNodePrefs.Profile): List<ChatEntry> {
    return OpenClawOperatorClient.history(ctx, profile, OpenClawUiPrefs.sessionKey(ctx), 100)
}
