package net.cylarex.phonebridge3

import android.Manifest
import android.content.Context
import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the phone commands the server (and the OpenClaw node) sends, each by the handler the app
 * has for its type, gated by its server capability switch. A type with no handler here is refused
 * by name rather than guessed at.
 */
object RelayCommandProcessor {
    private val handlers = buildMap<String, suspend (Context, JSONObject) -> JSONObject> {
        listOf("email.accounts", "email.folders", "email.test", "email.search", "email.read", "email.action", "email.send", "email.open")
            .forEach { type -> put(type) { c, p -> PhoneEmailClient.handle(c, type, p) } }
        // Blocking file I/O, so off the caller's thread.
        listOf("fs.status", "fs.list", "fs.mkdir", "fs.delete", "fs.rename", "fs.move", "fs.read", "fs.write")
            .forEach { type -> put(type) { c, p -> withContext(Dispatchers.IO) { RelayFileSystem.run(c, type, p) } } }
        put("contacts.search") { c, p -> phoneContacts(c, p.optInt("limit", 500)) }
        put("sms.mark_read") { c, p -> markSmsRead(p, c) }
        put("plugin.notifications.action") { c, p -> ServerPluginBridge.notificationAction(c, p) }
        put("plugin.notifications.open") { c, p -> ServerPluginBridge.notificationOpen(c, p) }
        put("plugin.notifications.reply") { c, p -> ServerPluginBridge.notificationReply(c, p) }
        put("plugin.notifications.dismiss") { c, p -> ServerPluginBridge.notificationDismiss(c, p) }
        put("talk.ptt.start") { c, _ -> PhoneBridgePushToTalk.start(c) }
        put("talk.ptt.stop") { _, _ -> PhoneBridgePushToTalk.stop() }
        put("talk.ptt.cancel") { _, _ -> PhoneBridgePushToTalk.cancel() }
        put("talk.ptt.once") { c, _ -> PhoneBridgePushToTalk.once(c) }
        put("receipts.list") { c, p ->
            withContext(Dispatchers.IO) { JSONObject().put("items", JSONArray(ReceiptQueue.list(c, p.optInt("limit", 250)).map(::receiptJson))) }
        }
        put("receipts.get") { c, p ->
            withContext(Dispatchers.IO) { receiptJson(ReceiptQueue.get(c, p.optString("id")) ?: throw IllegalArgumentException("Unknown receipt")) }
        }
        put("receipts.ignore") { c, p ->
            withContext(Dispatchers.IO) { ReceiptQueue.get(c, p.optString("id")) ?: throw IllegalArgumentException("Unknown receipt"); ReceiptQueue.ignore(c, p.optString("id")) }
            JSONObject().put("ignored", true).put("id", p.optString("id"))
        }
        put("device.health") { c, _ -> PhoneBridgeHealth.json(c) }
    }

    /** The command types this phone can run, in a stable order. */
    val commandTypes: List<String> = handlers.keys.toList()

    /** Read while composing the device screens, so it reads only permission and preference state. */
    fun status(context: Context): JSONObject {
        val capabilities = JSONObject()
        SyncCapabilityPrefs.capabilities.forEach { capabilities.put(it.key, SyncCapabilityPrefs.serverEnabled(context, it.key)) }
        return JSONObject()
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("permissions", permissions(context))
            .put("capabilities", capabilities)
            .put("commands", JSONArray(commandTypes))
    }

    fun permissions(context: Context): JSONObject = JSONObject()
        .put("send_sms", ServerPluginBridge.granted(context, Manifest.permission.SEND_SMS))
        .put("read_sms", ServerPluginBridge.granted(context, Manifest.permission.READ_SMS))
        .put("read_contacts", ServerPluginBridge.granted(context, Manifest.permission.READ_CONTACTS))
        .put("record_audio", ServerPluginBridge.granted(context, Manifest.permission.RECORD_AUDIO))
        .put("all_files", RelayFileSystem.hasAllFilesAccess())
        .put("notification_listener", NotificationReceiver.hasReadNotificationsPermission(context))

    /**
     * Throws SecurityException while the type's server capability is off (or a handler lacks a
     * permission) and IllegalArgumentException for a type with no handler. Every attempt is
     * recorded in the diagnostics, refused ones as failed.
     */
    suspend fun run(context: Context, type: String, params: JSONObject): JSONObject {
        var ok = false
        try {
            val capability = SyncCapabilityPrefs.commandCapability(type)
            if (capability != null && !SyncCapabilityPrefs.serverEnabled(context, capability)) {
                throw SecurityException("Capability $capability is turned off for $type")
            }
            val handler = handlers[type] ?: throw IllegalArgumentException("Unsupported command: $type")
            return handler(context, params).also { ok = true }
        } finally {
            PhoneBridgeHealth.markCommand(context, type, ok)
        }
    }

    /** One server command {id, type, params} to the result body posted back for it. */
    suspend fun process(context: Context, command: JSONObject): JSONObject = try {
        val result = run(context, command.optString("type"), command.optJSONObject("params") ?: JSONObject())
        JSONObject().put("ok", true).put("result", result)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        JSONObject().put("ok", false).put("error", error.message ?: error.javaClass.simpleName)
    }

    private fun receiptJson(item: ReceiptItem): JSONObject =
        ReceiptOcr.toJson(ReceiptOcr.Scan(true, item.ocrText, item.score, item.merchant, item.total))
            .put("id", item.id)
            .put("name", item.name)
            .put("mime", item.mime)
            .put("size", item.size)
            .put("sha256", item.sha256)
            .put("timestamp_ms", item.timestampMs)
            .put("state", item.state)
            .put("server_receipt_id", item.serverReceiptId ?: JSONObject.NULL)
            .put("last_error", item.lastError ?: JSONObject.NULL)
}
