package net.cylarex.phonebridge3

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands a queued receipt to the paired server, which forwards it to the chosen destinations.
 * The phone never talks to a desktop, rsync target or webhook itself.
 */
object ReceiptRouter {
    suspend fun send(context: Context, item: ReceiptItem): Boolean = withContext(Dispatchers.IO) {
        val routes = ReceiptPrefs.selectedRoutes(context)
        // Receipts stay on the phone until the user chooses where they go.
        if (routes.isEmpty()) {
            ReceiptQueue.setState(context, item.id, item.state, error = "Choose at least one destination first.")
            return@withContext false
        }
        var receiptId: String? = null
        try {
            val base = "/api/device/${Uri.encode(RelayPrefs.deviceId(context))}/receipts"
            val meta = JSONObject()
                .put("local_id", item.id)
                .put("name", item.name)
                .put("mime", item.mime)
                .put("size", item.size)
                .put("sha256", item.sha256)
                .put("merchant", item.merchant ?: JSONObject.NULL)
                .put("total", item.total ?: JSONObject.NULL)
                .put("score", item.score)
                .put("ocr_text", item.ocrText)
                .put("timestamp_ms", item.timestampMs)
                .put("routes", JSONArray(routes))
            receiptId = RelayHttp.post(context, base, meta).optString("receipt_id").ifBlank { throw IOException("Server gave no receipt id") }
            val input = context.contentResolver.openInputStream(Uri.parse(item.uri)) ?: throw IOException("Receipt image is no longer readable")
            RelayHttp.postStream(context, "$base/${Uri.encode(receiptId)}/image", input, item.size, item.mime)
            ReceiptQueue.setState(context, item.id, "sent", receiptId)
            true
        } catch (error: Throwable) {
            Log.e("PhoneBridgeReceipts", "Receipt upload failed", error)
            // A server id from a metadata post that succeeded is kept alongside the error.
            ReceiptQueue.setState(context, item.id, "failed", receiptId, error.message ?: error.javaClass.simpleName)
            false
        }
    }
}
