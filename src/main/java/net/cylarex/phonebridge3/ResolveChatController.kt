/*
 * Returns whatever controller OpenClawUiPrefs.resolveController gives for "openclaw.chat", which
 * may be null.
 */
package net.cylarex.phonebridge3

import android.content.Context

internal suspend fun resolveChatController(context: Context): OpenClawUiPrefs.Controller? {
  return OpenClawUiPrefs.resolveController(context, "openclaw.chat")
}
