package net.cylarex.phonebridge3

import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Sends the phone's clipboard to the paired server while clipboard is set to Always. */
object PhoneBridgeClipboardSync {
    /**
     * The clipboard is read on the calling thread (Android hides it from background work); an
     * empty clipboard sends nothing, and a failed upload is dropped.
     */
    fun syncCurrent(context: Context) {
        val app = context.applicationContext
        if (!RelayPrefs.paired(app) || !TransportPrefs.serverEnabled(app) || !SyncCapabilityPrefs.serverAlways(app, "clipboard")) return
        val clip = app.getSystemService(ClipboardManager::class.java)?.primaryClip
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app)?.toString().orEmpty()
        if (text.isEmpty()) return
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { RelayHttp.post(app, "/api/device/${RelayPrefs.deviceId(app)}/clipboard", JSONObject().put("text", text)) }
        }
    }
}
