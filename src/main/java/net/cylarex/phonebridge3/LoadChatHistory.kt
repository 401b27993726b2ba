/*
 * Suspending pass-through that returns OpenClawUiPrefs.history for the given context unchanged.
 */
package net.cylarex.phonebridge3

import android.content.Context

internal suspend fun loadChatHistory(context: Context): List<OpenClawUiPrefs.ChatEntry> {
  return OpenClawUiPrefs.history(context)
}
