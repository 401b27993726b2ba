package net.cylarex.phonebridge3

import android.content.Context
import net.cylarex.phonebridge3.OpenClawUiPrefs.Controller
import org.json.JSONObject

/**
 * payload must be non-null; a null throws NullPointerException before anything is sent.
 */
suspend fun awaitChatEvent(ctx: Context, payload: JSONObject?, target: Controller): JSONObject {
    // waits up to four minutes for the controller's answer
    return ServerControllerRegistry.sendEventAndWait(ctx, "openclaw.chat", "openclaw.chat", payload!!, target.id, 240000L)
}
