/*
 * Enqueues an SMS reconcile job for each SMS-received broadcast when server transport, pairing and
 * the sms server capability are all enabled; anything else is ignored.
 */
package net.cylarex.phonebridge3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

internal class RelaySmsEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION &&
            TransportPrefs.serverEnabled(context) &&
            RelayPrefs.paired(context) &&
            SyncCapabilityPrefs.serverEnabled(context, "sms")
        ) RelaySmsReconcileWorker.enqueue(context.applicationContext)
    }
}
