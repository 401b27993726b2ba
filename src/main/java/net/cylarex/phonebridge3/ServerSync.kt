package net.cylarex.phonebridge3

import android.content.Context
import org.json.JSONObject

object ServerSync {
    suspend fun perform(context: Context, requestedCapability: String? = null) {
        if (!RelayPrefs.paired(context) || !TransportPrefs.serverEnabled(context)) return
        if (requestedCapability != null && !SyncCapabilityPrefs.serverEnabled(context, requestedCapability)) return
        val id = RelayPrefs.deviceId(context)
        // A failed post is not caught here, so the health mark and everything after it are
        // skipped.
        RelayHttp.post(context, "/api/device/$id/sync", JSONObject().put("status", RelayCommandProcessor.status(context)), readTimeoutMs = 20000)
        PhoneBridgeHealth.markServerSync(context)
        // A null capability means a full sync, so both contacts and sms count as requested.
        val contacts = requestedCapability == null || requestedCapability == "contacts" || requestedCapability.startsWith("plugin.contacts.")
        val sms = requestedCapability == null || requestedCapability == "sms" || requestedCapability == "sms.send" || requestedCapability.startsWith("plugin.sms.")
        if (contacts || sms) {
            // Each mirror step is wrapped in runCatching, so one failing step still lets the later
            // steps and the command fetch run.
            if ((contacts && SyncCapabilityPrefs.serverEnabled(context, "contacts")) || (sms && SyncCapabilityPrefs.serverEnabled(context, "sms"))) runCatching { RelayMirror.bootstrap(context) }
            if (sms && SyncCapabilityPrefs.serverEnabled(context, "sms")) {
                runCatching { RelayMirror.syncNewSms(context) }
                runCatching { RelayMirror.syncReadState(context) }
            }
        }
        RelayCommandRunner.fetchOnce(context, 0)
    }
}
