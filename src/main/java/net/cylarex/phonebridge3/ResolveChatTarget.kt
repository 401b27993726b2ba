/*
 * Fetches the chat controller by passing the fixed key "openclaw.chat" to
 * OpenClawUiPrefs.resolveController and returning its result, which may be null.
 */
package net.cylarex.phonebridge3

import android.content.Context

suspend fun resolveChatTarget(context: Context): OpenClawUiPrefs.Controller? {
  return OpenClawUiPrefs.resolveController(context, "openclaw.chat")
}
