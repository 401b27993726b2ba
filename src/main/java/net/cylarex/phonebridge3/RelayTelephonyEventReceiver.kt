/*
 * Turns phone-state broadcasts into "plugin.telephony.event" messages for the paired server.
 * onReceive checks the action and three preference gates, maps the call state to an event name,
 * and builds a JSON payload with a timestamp and an optional number. It sends the payload on an IO
 * coroutine while goAsync keeps the receiver alive.
 */
package net.cylarex.phonebridge3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class RelayTelephonyEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        if (!TransportPrefs.serverEnabled(context) || !RelayPrefs.paired(context)) return
        if (!SyncCapabilityPrefs.serverEnabled(context, "telephony")) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        // Only RINGING and OFFHOOK get their own names. IDLE, a missing state or any other value
        // becomes "idle".
        val event = when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> "ringing"
            TelephonyManager.EXTRA_STATE_OFFHOOK -> "talking"
            else -> "idle"
        }
        val payload = JSONObject()
            .put("event", event)
            .put("ts", System.currentTimeMillis())
        // Include the calling number when the broadcast carries a non-blank one.
        val incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        if (!incoming.isNullOrBlank()) payload.put("phoneNumber", incoming)
        // Keep the broadcast alive until the event has been sent.
        val pending = goAsync()
        // Each broadcast gets a fresh scope that nothing cancels. The finally block finishes the
        // pending result whether sending succeeds or throws.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                ServerControllerRegistry.sendEvent(
                    context = context.applicationContext,
                    capability = "telephony",
                    type = "plugin.telephony.event",
                    payload = payload
                )
            } catch (_: Throwable) {
                // Best-effort: send failures are ignored.
            } finally {
                pending.finish()
            }
        }
    }
}
