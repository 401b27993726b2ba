/*
 * Suspending pass-through that returns the JSONObject produced by OpenClawServerRelay.ping.
 */
package net.cylarex.phonebridge3

import android.content.Context

import org.json.JSONObject

internal suspend fun pingServer(context: Context): JSONObject {
  return OpenClawServerRelay.ping(context)
}
