/*
 * Lets the user pick a receipt image, runs local OCR on it, queues the result, and sends queued
 * receipts to chosen destinations or shares them through the system share sheet. The screen's
 * values live in Compose state fields. ReceiptScreen callbacks change those fields, and the toggle
 * callbacks also save the change through ReceiptPrefs. runOcr, scanExisting and sendReceipt each
 * set busy and status, work on lifecycleScope, then clear busy. onCreate and onResume both call
 * ReceiptWatcher.reconcile and reload the queue from ReceiptQueue.
 */
package net.cylarex.phonebridge3

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

class ReceiptOcrActivity : ComponentActivity() {
    /**
     * Each field is backed by mutableStateOf, so assigning it recomposes the ReceiptScreen that
     * reads it.
     */
    private var selectedUri by mutableStateOf<Uri?>(null)
    private var ocrText by mutableStateOf("")
    private var status by mutableStateOf("Automatic receipt watch is local-only until you choose a destination.")
    private var merchant by mutableStateOf<String?>(null)
    private var total by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    private var queue by mutableStateOf(emptyList<ReceiptItem>())
    /**
     * These defaults are replaced in onCreate by the stored ReceiptPrefs values before setContent
     * runs.
     */
    private var watchEnabled by mutableStateOf(true)
    private var autoSend by mutableStateOf(false)
    private var routeServer by mutableStateOf(false)
    private var routeDesktop by mutableStateOf(false)
    private var routeRsync by mutableStateOf(false)
    private var routeWebhook by mutableStateOf(false)

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // takePersistableUriPermission throws SecurityException when the provider offers no
            // persistable grant; runCatching ignores that case and the image is still scanned with
            // the temporary grant.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            selectedUri = uri
            // Old text, merchant and total are cleared first, so a failed scan never shows the
            // previous image's results.
            ocrText = ""
            merchant = null
            total = null
            runOcr(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs are read before setContent, so the first composition already shows the stored
        // toggles.
        watchEnabled = ReceiptPrefs.watchEnabled(this)
        autoSend = ReceiptPrefs.autoSend(this)
        routeServer = ReceiptPrefs.routeServer(this)
        routeDesktop = ReceiptPrefs.routeDesktop(this)
        routeRsync = ReceiptPrefs.routeRsync(this)
        routeWebhook = ReceiptPrefs.routeWebhook(this)
        ReceiptWatcher.reconcile(this)
        refreshQueue()
        setContent {
            // Each toggle callback updates the state field and writes ReceiptPrefs together, which
            // keeps the screen and the stored prefs in step.
            PhoneBridgeTheme(this) {
                PhoneBridgeScreen(PhoneBridgeNav.RECEIPTS) {
                    ReceiptScreen(
                        uri = selectedUri,
                        text = ocrText,
                        status = status,
                        merchant = merchant,
                        total = total,
                        busy = busy,
                        queue = queue,
                        watchEnabled = watchEnabled,
                        autoSend = autoSend,
                        routeServer = routeServer,
                        routeDesktop = routeDesktop,
                        routeRsync = routeRsync,
                        routeWebhook = routeWebhook,
                        onPickImage = { picker.launch(arrayOf("image/*")) },
                        onRunOcr = { selectedUri?.let { runOcr(it) } },
                        onScanExisting = { scanExisting() },
                        onSend = { sendReceipt(it) },
                        onShare = { shareToChatGpt(it) },
                        onIgnore = { ReceiptQueue.ignore(this, it.id); refreshQueue() },
                        onWatchChanged = { enabled ->
                            watchEnabled = enabled
                            ReceiptPrefs.setWatchEnabled(this, enabled)
                            status = if (enabled) "Watching new photos locally for receipts." else "Automatic receipt watch is off."
                        },
                        onAutoSendChanged = {
                            autoSend = it
                            ReceiptPrefs.setAutoSend(this, it)
                        },
                        onRouteServerChanged = { routeServer = it; ReceiptPrefs.setRouteServer(this, it) },
                        onRouteDesktopChanged = { routeDesktop = it; ReceiptPrefs.setRouteDesktop(this, it) },
                        onRouteRsyncChanged = { routeRsync = it; ReceiptPrefs.setRouteRsync(this, it) },
                        onRouteWebhookChanged = { routeWebhook = it; ReceiptPrefs.setRouteWebhook(this, it) },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ReceiptWatcher.reconcile(this)
        refreshQueue()
    }

    private fun refreshQueue() {
        queue = ReceiptQueue.list(this)
    }

    /**
     * There are three outcomes: not ready only asks for a retry, a reason with blank text reports
     * the failure, and anything else is queued. Blank text with no reason is still queued. The two
     * early returns skip refreshQueue.
     */
    private fun runOcr(uri: Uri) {
        busy = true
        status = "Preparing local OCR…"
        lifecycleScope.launch {
            val result = ReceiptOcr.scan(this@ReceiptOcrActivity, uri)
            busy = false
            if (!result.ready) {
                status = "OCR model is downloading through Google Play Services. Tap Retry OCR shortly."
                return@launch
            }
            if (result.reason != null && result.text.isBlank()) {
                status = "OCR could not read this image: ${result.reason}"
                return@launch
            }
            ocrText = result.text
            merchant = result.merchant
            total = result.total
            val item = ReceiptScanner.queueManual(this@ReceiptOcrActivity, uri, result)
            // The score is shown as a percentage and truncated by toInt. For example, 0.879
            // becomes 87.9, which shows as 87%.
            status = if (result.text.isBlank()) {
                "No readable text found; the chosen image was still placed in the local receipt queue."
            } else {
                "Local OCR complete · receipt score ${(result.score * 100.0).toInt()}% · queued locally"
            }
            // Auto-send reads ReceiptPrefs directly instead of the state fields. It needs a queued
            // item, autoSend on and at least one selected route. Its Boolean result is not shown
            // to the user.
            if (item != null && ReceiptPrefs.autoSend(this@ReceiptOcrActivity) && ReceiptPrefs.selectedRoutes(this@ReceiptOcrActivity).isNotEmpty()) {
                ReceiptRouter.send(this@ReceiptOcrActivity, item)
            }
            refreshQueue()
        }
    }

    private fun scanExisting() {
        busy = true
        status = "Scanning existing photos locally. This can take a while for a large library; nothing is uploaded during detection."
        lifecycleScope.launch {
            val result = ReceiptScanner.scanExisting(this@ReceiptOcrActivity, 5000)
            busy = false
            refreshQueue()
            // The counts come straight from the scanner result. The queue is refreshed first, so
            // the list already matches them.
            status = "Existing-photo scan complete: ${result.scanned} checked, ${result.matched} receipt candidates queued."
        }
    }

    private fun sendReceipt(item: ReceiptItem) {
        busy = true
        status = "Sending ${item.merchant ?: item.name} to selected destinations…"
        lifecycleScope.launch {
            val ok = ReceiptRouter.send(this@ReceiptOcrActivity, item)
            busy = false
            refreshQueue()
            // On failure the item is read again from ReceiptQueue so its recorded lastError is
            // shown. The generic message is used when the item is gone or has no error.
            status = if (ok) "Receipt uploaded; server-side destinations are being processed." else ReceiptQueue.get(this@ReceiptOcrActivity, item.id)?.lastError ?: "Receipt send failed."
        }
    }

    /**
     * Builds an ACTION_SEND intent carrying the receipt image and an analysis prompt, and always
     * lets the user choose the target app in a chooser.
     */
    private fun shareToChatGpt(item: ReceiptItem) {
        val uri = Uri.parse(item.uri)
        val prompt = buildString {
            append("Analyze this receipt image. Extract the merchant, date, every line item, subtotal, tax, tip if present, final total, and payment method. Correct OCR mistakes from the image itself. Return structured data and flag anything uncertain. If filing is available, file it as a receipt using the merchant/date/total metadata.")
            if (item.ocrText.isNotBlank()) {
                append("\n\nPhoneBridge local OCR first pass:\n")
                // Only the first 12,000 characters of the OCR text are added; shorter text is
                // added in full.
                append(item.ocrText.take(12_000))
            }
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = item.mime.ifBlank { "image/*" }
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, prompt)
            // The ClipData carries the content URI, and FLAG_GRANT_READ_URI_PERMISSION grants read
            // access to the URIs in ClipData, so the receiving app can open the image.
            clipData = ClipData.newUri(contentResolver, "PhoneBridge receipt", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "Send receipt to ChatGPT"))
    }
}
