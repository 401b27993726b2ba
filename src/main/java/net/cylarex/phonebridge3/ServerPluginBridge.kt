package net.cylarex.phonebridge3

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Server commands that act on the phone's notifications. Each answers {"ok": bool} with the
 * notification key; a notification that is gone or lacks the action gives ok false, not an error,
 * and so does no listener connecting within [LISTENER_WAIT_MS], so the commands behind it still run.
 */
object ServerPluginBridge {
    private const val LISTENER_WAIT_MS = 5_000L

    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Triggers the action at "index", or else the one titled "action" (or "title"). */
    suspend fun notificationAction(context: Context, p: JSONObject): JSONObject {
        val key = p.optString("key")
        return result(key) { notificationActionOk(context, p.optInt("index", -1), key, p.optString("action", p.optString("title"))) }
    }

    suspend fun notificationOpen(context: Context, p: JSONObject): JSONObject =
        p.optString("key").let { result(it) { notificationOpenOk(context, it) } }

    suspend fun notificationReply(context: Context, p: JSONObject): JSONObject =
        p.optString("key").let { result(it) { notificationReplyOk(context, it, p.optString("message")) } }

    suspend fun notificationDismiss(context: Context, p: JSONObject): JSONObject =
        p.optString("key").let { result(it) { notificationDismissOk(context, it) } }

    private suspend fun result(key: String, ok: suspend () -> Boolean) =
        JSONObject().put("ok", withTimeoutOrNull(LISTENER_WAIT_MS) { ok() } ?: false).put("key", key)
}
