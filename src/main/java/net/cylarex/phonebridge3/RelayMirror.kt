package net.cylarex.phonebridge3

import android.content.Context
import android.provider.Telephony
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Mirrors the phone's SMS, their read state and its contacts to the paired server. */
object RelayMirror {
    private const val PREFS = "phonebridge_mirror"
    private const val BATCH = 200
    /** Read state is sent for this many of the newest mirrored messages. */
    private const val READ_STATE_WINDOW = 500

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The first upload for a newly paired device: its contacts once (remembered per device id, and
     * only once READ_CONTACTS gave a list), and the SMS history while nothing is mirrored yet.
     */
    suspend fun bootstrap(context: Context): Unit = withContext(Dispatchers.IO) {
        val id = RelayPrefs.deviceId(context)
        val contactsKey = "contacts_uploaded_$id"
        if (SyncCapabilityPrefs.serverEnabled(context, "contacts") && !prefs(context).getBoolean(contactsKey, false)) {
            val result = phoneContacts(context, 5000)
            if (result.optBoolean("permission")) {
                // phoneContacts gives one row per number; the server takes one entry per contact.
                val byId = LinkedHashMap<String, JSONObject>()
                val items = result.getJSONArray("items")
                for (i in 0 until items.length()) {
                    val row = items.getJSONObject(i)
                    byId.getOrPut(row.getString("id")) {
                        JSONObject().put("id", row.getString("id")).put("name", row.getString("name")).put("numbers", JSONArray())
                    }.getJSONArray("numbers").put(row.getString("number"))
                }
                RelayHttp.post(context, "/api/device/$id/contacts", JSONObject().put("contacts", JSONArray(byId.values)))
                prefs(context).edit().putBoolean(contactsKey, true).apply()
            }
        }
        if (SyncCapabilityPrefs.serverEnabled(context, "sms") && RelayPrefs.smsLastId(context) == 0L) syncNewSms(context)
    }

    /**
     * Uploads the SMS above RelayPrefs.smsLastId in batches, advancing the mark after each accepted
     * batch, so a failure resends only what the server has not acknowledged.
     */
    suspend fun syncNewSms(context: Context): Unit = withContext(Dispatchers.IO) {
        val id = RelayPrefs.deviceId(context)
        val projection = arrayOf(Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ)
        context.contentResolver.query(Telephony.Sms.CONTENT_URI, projection, "${Telephony.Sms._ID} > ?", arrayOf(RelayPrefs.smsLastId(context).toString()), "${Telephony.Sms._ID} ASC")?.use { c ->
            var batch = JSONArray()
            var lastId = 0L
            fun flush() {
                RelayHttp.post(context, "/api/device/$id/sms", JSONObject().put("messages", batch))
                RelayPrefs.setSmsLastId(context, lastId)
                batch = JSONArray()
            }
            while (c.moveToNext()) {
                lastId = c.getLong(0)
                batch.put(JSONObject().put("id", lastId).put("thread_id", c.getLong(1)).put("address", c.getString(2).orEmpty())
                    .put("body", c.getString(3).orEmpty()).put("date", c.getLong(4)).put("type", c.getInt(5)).put("read", c.getInt(6) != 0))
                if (batch.length() >= BATCH) flush()
            }
            if (batch.length() > 0) flush()
        }
    }

    /** Sends the read flag of the newest mirrored messages, so reading on the phone reaches the server. */
    suspend fun syncReadState(context: Context): Unit = withContext(Dispatchers.IO) {
        val id = RelayPrefs.deviceId(context)
        val read = JSONArray()
        val projection = arrayOf(Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.READ)
        context.contentResolver.query(Telephony.Sms.CONTENT_URI, projection, "${Telephony.Sms._ID} <= ?", arrayOf(RelayPrefs.smsLastId(context).toString()), "${Telephony.Sms._ID} DESC")?.use { c ->
            while (read.length() < READ_STATE_WINDOW && c.moveToNext()) {
                read.put(JSONObject().put("id", c.getLong(0)).put("thread_id", c.getLong(1)).put("read", c.getInt(2) != 0))
            }
        }
        if (read.length() > 0) RelayHttp.post(context, "/api/device/$id/sms-read", JSONObject().put("read", read))
    }
}
