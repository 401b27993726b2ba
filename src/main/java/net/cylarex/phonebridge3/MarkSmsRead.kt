package net.cylarex.phonebridge3

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import org.json.JSONObject

suspend fun markSmsRead(p: JSONObject, context: Context): JSONObject {
    // Falls back to "recipient" when "conversation_id" is absent. A blank value after trimming
    // throws IllegalArgumentException.
    val conversationId = p.optString("conversation_id", p.optString("recipient")).trim()
    require(conversationId.isNotBlank()) { "conversation_id required" }
    // Writing to the SMS provider needs the default SMS app role
    val defaultPackage = Telephony.Sms.getDefaultSmsPackage(context).orEmpty()
    if (defaultPackage != context.packageName) {
        return JSONObject().put("marked", false).put("requires_default_sms_role", true)
            .put("default_sms_package", defaultPackage).put("conversation_id", conversationId)
    }
    // Creates the thread if none exists yet for this address.
    val threadId = Telephony.Threads.getOrCreateThreadId(context, setOf(conversationId))
    val uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId)
    val values = ContentValues(2).apply {
        put(Telephony.Sms.READ, 1)
        put(Telephony.Sms.SEEN, 1)
    }
    // Only still-unread or unseen rows match, so "updated_rows" is 0 when everything was already
    // read.
    val updated = context.contentResolver.update(uri, values, "(${Telephony.Sms.READ}=0 OR ${Telephony.Sms.SEEN}=0)", null)
    return JSONObject().put("marked", true).put("updated_rows", updated).put("conversation_id", conversationId)
}
