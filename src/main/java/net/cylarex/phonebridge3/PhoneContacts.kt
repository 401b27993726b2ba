package net.cylarex.phonebridge3

import android.Manifest
import android.content.Context
import android.provider.ContactsContract
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns an empty "items" array with "permission" false when READ_CONTACTS is missing, instead of
 * throwing.
 */
suspend fun phoneContacts(context: Context, limit: Int): JSONObject {
    if (!ServerPluginBridge.granted(context, Manifest.permission.READ_CONTACTS)) {
        return JSONObject().put("permission", false).put("items", JSONArray())
    }
    val arr = JSONArray()
    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER
    )
    // A null cursor also yields empty items, but with "permission" true.
    context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        null,
        null,
        "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE"
    )?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        val nameCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val numberCol = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
        // The limit is clamped to 1..5000, so 0 still returns one row and 9000 returns 5000. Rows
        // are per phone number, so one contact id can appear several times.
        while (cursor.moveToNext() && arr.length() < limit.coerceIn(1, 5000)) {
            arr.put(
                JSONObject()
                    .put("id", cursor.getLong(idCol).toString())
                    .put("name", cursor.getString(nameCol).orEmpty())
                    .put("number", cursor.getString(numberCol).orEmpty())
            )
        }
    }
    return JSONObject().put("permission", true).put("items", arr)
}
