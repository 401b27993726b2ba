/*
 * Stores ReceiptItem rows in the "receipts" table of ReceiptDb and reads them back. Each call
 * opens its own helper from the application context and closes it through use. put upserts by
 * content hash: a new sha256 inserts a row, while a known one refreshes the row's metadata but
 * keeps its id, creation time and, when set, its processing state. setState and ignore change only
 * the status fields, and fromCursor maps every column back into a ReceiptItem.
 */
package net.cylarex.phonebridge3

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

object ReceiptQueue {
    fun put(context: Context, item: ReceiptItem): ReceiptItem {
        val app = context.applicationContext
        ReceiptDb(app).use { db ->
            val writable = db.writableDatabase
            val now = System.currentTimeMillis()
            // Matching on sha256 rather than media_id means the same image content, seen again
            // under a new media id, updates the existing row instead of adding a second one.
            val existing = writable.query("receipts", null, "sha256=?", arrayOf(item.sha256), null, null, null, "1").use { c ->
                if (c.moveToFirst()) fromCursor(c) else null
            }
            // The stored id wins over item.id, so callers must go on with the returned item's id,
            // not the one they passed in.
            val id = existing?.id ?: item.id
            val values = ContentValues().apply {
                put("id", id)
                put("media_id", item.mediaId)
                put("uri", item.uri)
                put("name", item.name)
                put("timestamp_ms", item.timestampMs)
                put("mime", item.mime)
                put("size", item.size)
                put("sha256", item.sha256)
                put("score", item.score)
                put("merchant", item.merchant)
                put("total", item.total)
                put("ocr_text", item.ocrText)
                // These three use the stored value only when it is non-null: a stored lastError of
                // null with item.lastError "x" writes "x".
                put("state", existing?.state ?: item.state)
                put("server_receipt_id", existing?.serverReceiptId ?: item.serverReceiptId)
                put("last_error", existing?.lastError ?: item.lastError)
                put("updated_at", now)
                // created_at is set for inserts only; it is removed before an update, so the row
                // keeps its first creation time.
                put("created_at", now)
            }
            if (existing == null) writable.insertOrThrow("receipts", null, values) else {
                values.remove("created_at")
                writable.update("receipts", values, "id=?", arrayOf(id))
            }
            // Reads the row back so the caller gets exactly what was stored, falling back to the
            // input with the chosen id if the read finds nothing.
            return get(context, id) ?: item.copy(id = id)
        }
    }

    fun hasMedia(context: Context, mediaId: String): Boolean {
        val app = context.applicationContext
        ReceiptDb(app).use { db ->
            db.readableDatabase.rawQuery("SELECT 1 FROM receipts WHERE media_id=? LIMIT 1", arrayOf(mediaId)).use { return it.moveToFirst() }
        }
    }

    fun list(context: Context, limit: Int = 250): List<ReceiptItem> {
        val app = context.applicationContext
        ReceiptDb(app).use { db ->
            db.readableDatabase.query("receipts", null, null, null, null, null, "timestamp_ms DESC", limit.coerceIn(1, 1000).toString()).use { c ->
                val out = mutableListOf<ReceiptItem>()
                while (c.moveToNext()) out.add(fromCursor(c))
                return out
            }
        }
    }

    fun get(context: Context, id: String): ReceiptItem? {
        val app = context.applicationContext
        ReceiptDb(app).use { db ->
            db.readableDatabase.query("receipts", null, "id=?", arrayOf(id), null, null, null, "1").use { c ->
                return if (c.moveToFirst()) fromCursor(c) else null
            }
        }
    }

    /**
     * last_error is always overwritten, so leaving error out clears it, while server_receipt_id is
     * written only when given. An unknown id updates zero rows and raises no error.
     */
    fun setState(context: Context, id: String, state: String, serverReceiptId: String? = null, error: String? = null) {
        val app = context.applicationContext
        ReceiptDb(app).use { db ->
            val values = ContentValues().apply {
                put("state", state)
                put("updated_at", System.currentTimeMillis())
                put("last_error", error)
                if (serverReceiptId != null) put("server_receipt_id", serverReceiptId)
            }
            db.writableDatabase.update("receipts", values, "id=?", arrayOf(id))
        }
    }

    /**
     * Because error defaults to null, ignoring a receipt also clears its last error.
     */
    fun ignore(context: Context, id: String) = setState(context, id, "ignored")

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so the table
     * must have every column listed here.
     */
    private fun fromCursor(c: Cursor): ReceiptItem = ReceiptItem(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        mediaId = c.getString(c.getColumnIndexOrThrow("media_id")),
        uri = c.getString(c.getColumnIndexOrThrow("uri")),
        name = c.getString(c.getColumnIndexOrThrow("name")),
        timestampMs = c.getLong(c.getColumnIndexOrThrow("timestamp_ms")),
        mime = c.getString(c.getColumnIndexOrThrow("mime")),
        size = c.getLong(c.getColumnIndexOrThrow("size")),
        sha256 = c.getString(c.getColumnIndexOrThrow("sha256")),
        score = c.getDouble(c.getColumnIndexOrThrow("score")),
        merchant = c.getString(c.getColumnIndexOrThrow("merchant")),
        total = c.getString(c.getColumnIndexOrThrow("total")),
        ocrText = c.getString(c.getColumnIndexOrThrow("ocr_text")),
        state = c.getString(c.getColumnIndexOrThrow("state")),
        serverReceiptId = c.getString(c.getColumnIndexOrThrow("server_receipt_id")),
        lastError = c.getString(c.getColumnIndexOrThrow("last_error")),
    )
}
