/*
 * Scans the device's MediaStore images for receipt photos, running OCR on each and queueing those
 * whose filename or vision score qualifies, keyed by a SHA-256 of the image bytes. scanNew walks
 * forward from a stored (date added, id) cursor, while scanExisting walks history newest first
 * without moving the cursor; both hand the actual work to scanQuery. The first scanNew call after
 * setup only records the newest image as the cursor, so older photos are left to scanExisting.
 * queueManual hashes and queues a user-chosen image directly.
 */
package net.cylarex.phonebridge3

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** MediaStore history/new-photo scanner. Uses a date+_id cursor so same-second additions do not skip. */
object ReceiptScanner {
    data class Result(val scanned: Int, val matched: Int)
    private val filenameWords = listOf("receipt", "invoice", "order", "purchase", "bill")

    /**
     * Returns the newest image as (date added in seconds, id), or (0, 0) when the query returns
     * null or no rows.
     */
    internal fun latestCursor(context: Context): Pair<Long, Long> {
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED),
            null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC")?.use { c ->
            if (c.moveToFirst()) return c.getLong(1) to c.getLong(0)
        }
        return 0L to 0L
    }
    suspend fun scanNew(context: Context): Result = withContext(Dispatchers.IO) {
        if (!ReceiptWatcher.permitted(context)) return@withContext Result(0, 0)
        if (!ReceiptPrefs.initialized(context)) {
            latestCursor(context).let { ReceiptPrefs.setCursor(context, it.first, it.second) }
            return@withContext Result(0, 0)
        }
        val date = ReceiptPrefs.cursorDate(context)
        val id = ReceiptPrefs.cursorId(context)
        // Admits only rows strictly after the cursor in (date, id) order: with cursor (1000, 42),
        // rows (1001, 5) and (1000, 43) pass but (1000, 42) does not.
        val sel = "(${MediaStore.Images.Media.DATE_ADDED}>?) OR (${MediaStore.Images.Media.DATE_ADDED}=? AND ${MediaStore.Images.Media._ID}>?)"
        // Ascending order makes each saved cursor the last row handled, so a run cut off at 80
        // rows resumes at the next row on the following call.
        scanQuery(context, sel, arrayOf(date.toString(), date.toString(), id.toString()), "${MediaStore.Images.Media.DATE_ADDED} ASC, ${MediaStore.Images.Media._ID} ASC", 80, true)
    }

    suspend fun scanExisting(context: Context, limit: Int = 5000): Result = withContext(Dispatchers.IO) {
        if (!ReceiptWatcher.permitted(context)) return@withContext Result(0, 0)
        // The limit is clamped, so 0 becomes 1 and 50000 becomes 10000.
        scanQuery(context, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC", limit.coerceIn(1, 10_000), false)
    }

    internal suspend fun scanQuery(context: Context, sel: String?, args: Array<String>?, sort: String, limit: Int, advance: Boolean): Result {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE)
        // Bails out before querying when the OCR model is unavailable, leaving the cursor
        // untouched.
        if (!ReceiptOcr.ensureModel(context)) return Result(0, 0)
        var scanned = 0; var matched = 0
        context.contentResolver.query(collection, projection, sel, args, sort)?.use { c ->
            val idI = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID); val nameI = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME); val dateI = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val mimeI = c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE); val sizeI = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            // The loop ends once scanned reaches the limit.
            while (c.moveToNext() && scanned < limit) {
                val id = c.getLong(idI); val seconds = c.getLong(dateI); scanned++
                if (ReceiptQueue.hasMedia(context, id.toString())) { if (advance) ReceiptPrefs.setCursor(context, seconds, id); continue }
                val uri = ContentUris.withAppendedId(collection, id); val name = c.getString(nameI) ?: "Photo-$id"
                val vision = ReceiptOcr.scan(context, uri, true); val filenameMatch = filenameWords.any { name.lowercase().contains(it) }
                // Hash only when the photo qualifies by name or score
                val sha = if (filenameMatch || vision.score >= ReceiptPrefs.threshold(context)) sha256(context, uri) else ""
                // An empty hash means the photo did not qualify or could not be read; either way
                // nothing is queued, but the cursor still advances below.
                if (sha.isNotBlank()) {
                    // The item id comes from the first 24 hex characters of the hash, so identical
                    // image bytes yield the same id; the date is turned from seconds into
                    // milliseconds.
                    val item = ReceiptItem("rpt_${sha.take(24)}", id.toString(), uri.toString(), name, seconds*1000L, c.getString(mimeI) ?: "image/jpeg", c.getLong(sizeI), sha, vision.score, vision.merchant, vision.total, vision.text.take(16000), "queued", null, null)
                    // matched counts every put, whether or not the item was already stored.
                    val queued = ReceiptQueue.put(context, item); matched++
                    if (ReceiptPrefs.autoSend(context) && ReceiptPrefs.selectedRoutes(context).isNotEmpty()) ReceiptRouter.send(context, queued)
                }
                if (advance) ReceiptPrefs.setCursor(context, seconds, id)
            }
        }
        return Result(scanned, matched)
    }

    suspend fun queueManual(context: Context, uri: Uri, scan: ReceiptOcr.Scan, name: String = "Receipt"): ReceiptItem? = withContext(Dispatchers.IO) {
        // Returns null when the image bytes cannot be read.
        val h = sha256(context, uri); if (h.isBlank()) return@withContext null
        var size = 0L; var label = name
        // Name and size are looked up on a best-effort basis; any failure keeps the passed-in name
        // and a size of 0.
        runCatching { context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)?.use { if (it.moveToFirst()) { val n = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME); val s = it.getColumnIndex(android.provider.OpenableColumns.SIZE); if (n>=0 && !it.isNull(n)) label = it.getString(n) ?: label; if (s>=0 && !it.isNull(s)) size = it.getLong(s) } } }
        // Here the media id is the hash code of the URI string, not a MediaStore id.
        ReceiptQueue.put(context, ReceiptItem("rpt_${h.take(24)}", uri.toString().hashCode().toString(), uri.toString(), label, System.currentTimeMillis(), context.contentResolver.getType(uri) ?: "image/jpeg", size, h, scan.score, scan.merchant, scan.total, scan.text.take(16000), "queued", null, null))
    }

    /**
     * Streams the image through SHA-256 and returns lowercase hex; a null stream or any exception
     * yields an empty string.
     */
    internal fun sha256(context: Context, uri: Uri): String = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(uri)?.use { i ->
            val b=ByteArray(128*1024); while(true){val n=i.read(b); if(n<=0)break; md.update(b,0,n)}
        } ?: return@runCatching ""
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("")
}
