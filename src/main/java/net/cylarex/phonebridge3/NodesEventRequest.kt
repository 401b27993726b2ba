package net.cylarex.phonebridge3

import android.content.Context
import org.json.JSONObject

/**
 * Sends an empty JSON payload addressed only to target.id.
 */
suspend fun nodesEventRequest(ctx: Context, target: OpenClawUiPrefs.Controller): JSONObject {
    // Waits up to 60 seconds for the target controller's reply.
    return ServerControllerRegistry.sendEventAndWait(ctx, "openclaw.nodes", "openclaw.nodes", JSONObject(), target.id, 60000L)
}
