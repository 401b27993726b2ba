/*
 * Fetches chat history from OpenClawOperatorClient using the current direct profile and the
 * session key from OpenClawUiPrefs, passing 100 as the last argument.
 */
package net.cylarex.phonebridge3

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun remoteChatHistory(
  context: Context,
  directProfile: MutableState<OpenClawNodePrefs.Profile?>
): List<OpenClawUiPrefs.ChatEntry> {
  // Throws NullPointerException when directProfile holds null, so the profile must be set before
  // calling.
  val profile = directProfile.value!!
  return OpenClawOperatorClient.history(
    context,
    profile,
    OpenClawUiPrefs.sessionKey(context),
    100
  )
}
