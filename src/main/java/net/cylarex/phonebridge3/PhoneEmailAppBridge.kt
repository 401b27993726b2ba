package net.cylarex.phonebridge3

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.service.notification.StatusBarNotification
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gmail, Outlook and Yahoo Mail are reached through the app on the phone: its package, the mail
 * notifications it posts (read through NotificationReceiver) and its compose screen.
 */
object PhoneEmailAppBridge {
    fun installed(context: Context, account: PhoneEmailAccount): Boolean =
        runCatching { context.packageManager.getPackageInfo(account.appPackage, 0) }.isSuccess

    fun launch(context: Context, account: PhoneEmailAccount): JSONObject {
        val intent = context.packageManager.getLaunchIntentForPackage(account.appPackage) ?: error("${account.label} is not installed.")
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return JSONObject().put("opened", true).put("package", account.appPackage).put("screen_required", true)
    }

    /**
     * The accounts' apps' current notifications, newest first, as mail items; group summaries
     * ("3 new messages") are not mail and are left out. uid is derived from the notification key.
     */
    suspend fun notificationMail(context: Context, accounts: List<PhoneEmailAccount>, limit: Int): JSONArray {
        val out = JSONArray()
        // Without listener access the service never starts, so the callback would never come.
        if (accounts.isEmpty() || !NotificationReceiver.hasReadNotificationsPermission(context)) return out
        val active = suspendCancellableCoroutine<List<StatusBarNotification>> { cont ->
            NotificationReceiver.RunCommand(context, object : NotificationReceiver.InstanceCallback {
                override fun onServiceStart(service: NotificationReceiver) {
                    val list = runCatching { service.activeNotifications?.toList() }.getOrNull().orEmpty()
                    if (cont.isActive) cont.resume(list)
                }
            })
        }
        for (sbn in active.sortedByDescending { it.postTime }) {
            if (out.length() >= limit) break
            val account = accounts.firstOrNull { it.appPackage == sbn.packageName } ?: continue
            val n = sbn.notification
            if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) continue
            val actions = JSONArray()
            n.actions?.forEachIndexed { i, a -> actions.put(JSONObject().put("index", i).put("title", a.title?.toString().orEmpty())) }
            out.put(
                JSONObject().put("source", "phone_app").put("account_id", account.id).put("app", account.label).put("package", sbn.packageName)
                    .put("uid", sbn.key.hashCode().toLong() and 0xffffffffL).put("notification_key", sbn.key)
                    .put("subject", n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
                    .put("preview", (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: n.extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty())
                    .put("timestamp_ms", sbn.postTime).put("actions", actions),
            )
        }
        return out
    }

    suspend fun notificationItem(context: Context, account: PhoneEmailAccount, uid: Long): JSONObject? =
        notificationMail(context, listOf(account), Int.MAX_VALUE).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optLong("uid") == uid } }

    /** Opens the app's compose screen filled in; the user still presses send there. */
    fun compose(context: Context, account: PhoneEmailAccount, to: List<String>, cc: List<String>, bcc: List<String>, subject: String, body: String): JSONObject {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).setPackage(account.appPackage)
                .putExtra(Intent.EXTRA_EMAIL, to.toTypedArray()).putExtra(Intent.EXTRA_CC, cc.toTypedArray()).putExtra(Intent.EXTRA_BCC, bcc.toTypedArray())
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return JSONObject().put("sent", false).put("compose_opened", true).put("package", account.appPackage).put("screen_required", true)
    }
}
