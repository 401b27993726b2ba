/*
 * Runs on-device Latin text recognition on an image given by a URI, rates how receipt-like the
 * recognized text is, and guesses a merchant line and a total amount. scan first waits for the
 * recognition module through ensureModel unless the caller says it is ready, then recognizes the
 * text, runs analyze on it and packs the results into a Scan, which toJson flattens. Each call
 * creates its own recognizer and closes it in finally, so calls share no state. Exceptions are
 * caught and reported as a Scan with a reason or as false.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.net.Uri
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

object ReceiptOcr {
    data class Scan(
        val ready: Boolean,
        val text: String,
        val score: Double,
        val merchant: String?,
        val total: String?,
        val reason: String? = null,
    )

    /**
     * Checks availability with an 8 s wait, requests an install with a 10 s wait, then polls every
     * 750 ms until timeoutMs runs out; any exception outside the polling loop gives false.
     */
    suspend fun ensureModel(context: Context, timeoutMs: Long = 25_000): Boolean = withContext(Dispatchers.IO) {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            val client = ModuleInstall.getClient(context)
            val availability = Tasks.await(client.areModulesAvailable(recognizer), 8, TimeUnit.SECONDS)
            if (availability.areModulesAvailable()) return@withContext true

            val request = ModuleInstallRequest.newBuilder().addApi(recognizer).build()
            try {
                Tasks.await(client.installModules(request), 10, TimeUnit.SECONDS)
            } catch (ignored: Throwable) {
                // Keep polling for availability until the deadline.
            }

            // The deadline starts only after the install wait, so with the default of 25 s the
            // call can take about 8 + 10 + 25 s, plus up to 5 s for a poll begun just before the
            // deadline.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                try {
                    val state = Tasks.await(client.areModulesAvailable(recognizer), 5, TimeUnit.SECONDS)
                    if (state.areModulesAvailable()) return@withContext true
                } catch (ignored: Throwable) {}
                delay(750)
            }
            false
        } catch (ignored: Throwable) {
            false
        } finally {
            // Runs on every exit, including the early returns of true.
            recognizer.close()
        }
    }

    /**
     * Gives ready = false only when the module check fails; a failure while reading or recognizing
     * the image still gives ready = true, with empty text and a reason taken from the exception
     * message or class name.
     */
    suspend fun scan(context: Context, uri: Uri, assumeReady: Boolean = false): Scan = withContext(Dispatchers.IO) {
        if (!assumeReady && !ensureModel(context)) {
            return@withContext Scan(
                ready = false,
                text = "",
                score = 0.0,
                merchant = null,
                total = null,
                reason = "ocr_model_downloading",
            )
        }
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            val image = InputImage.fromFilePath(context, uri)
            val text = Tasks.await(recognizer.process(image), 30, TimeUnit.SECONDS).text.trim()
            val analysis = analyze(text)
            Scan(
                ready = true,
                text = text,
                score = analysis.first,
                merchant = analysis.second,
                total = analysis.third,
                reason = null,
            )
        } catch (error: Throwable) {
            Scan(
                ready = true,
                text = "",
                score = 0.0,
                merchant = null,
                total = null,
                reason = error.message ?: error.javaClass.simpleName,
            )
        } finally {
            recognizer.close()
        }
    }

    /**
     * Null fields become JSONObject.NULL, so every key is always present.
     */
    fun toJson(scan: Scan): JSONObject = JSONObject()
        .put("ocr_ready", scan.ready)
        .put("receipt_text", scan.text)
        .put("receipt_score", scan.score)
        .put("merchant", scan.merchant ?: JSONObject.NULL)
        .put("total", scan.total ?: JSONObject.NULL)
        .put("ocr_reason", scan.reason ?: JSONObject.NULL)

    // Scores how receipt-like the text is and guesses the merchant line and the total amount.
    private fun analyze(text: String): Triple<Double, String?, String?> {
        if (text.isBlank()) return Triple(0.0, null, null)
        val lines = text.lines().map { it.trim() }.filter(String::isNotBlank)
        val lower = text.lowercase(Locale.US)
        val keywords = listOf(
            "subtotal", "total", "sales tax", "tax", "amount due", "balance due",
            "receipt", "invoice",
        )
        val paymentKeywords = listOf("visa", "mastercard", "amex", "cash", "change", "order", "store", "thank you", "qty", "price")
        val keywordHits = keywords.count { lower.contains(it) }
        val paymentHits = paymentKeywords.count { lower.contains(it) }
        // Matches 1 to 5 digits, a dot or comma, then exactly two digits, with an optional leading
        // dollar sign; the lookarounds reject matches inside longer digit runs, so "12.345" yields
        // nothing.
        val amountRegex = Regex("(?<!\\d)(?:\\$\\s*)?\\d{1,5}[.,]\\d{2}(?!\\d)")
        val dateRegex = Regex("\\b(?:\\d{1,2}[/-]\\d{1,2}[/-](?:\\d{2}|\\d{4})|(?:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\s+\\d{1,2},?\\s+\\d{2,4})\\b", RegexOption.IGNORE_CASE)
        val amountHits = amountRegex.findAll(text).toList()
        val hasDate = dateRegex.containsMatchIn(text)
        var score = 0.0
        // Keywords match as substrings, so "Subtotal" alone counts for both "subtotal" and
        // "total"; with 3 keyword hits (0.42), two amounts (0.12) and a date (0.10) the score is
        // 0.64.
        score += (keywordHits * 0.14).coerceAtMost(0.56)
        score += (paymentHits * 0.05).coerceAtMost(0.20)
        if (amountHits.size >= 2) score += 0.12 else if (amountHits.isNotEmpty()) score += 0.06
        if (hasDate) score += 0.10
        if (lines.size >= 5) score += 0.05
        // The caps add up to 1.03 (0.56 + 0.20 + 0.12 + 0.10 + 0.05), so this can clip the sum.
        score = score.coerceIn(0.0, 1.0)
        // The merchant is the first line of 2 to 60 characters that contains a letter, is not
        // wholly an amount and contains no date.
        val merchant = lines.firstOrNull { line ->
            line.length in 2..60 &&
                !amountRegex.matches(line) &&
                !dateRegex.containsMatchIn(line) &&
                line.any(Char::isLetter)
        }
        // Scans lines mentioning "total" or "amount due" from the bottom and takes the last amount
        // on the first one that has any; failing that, it takes the last amount in the whole text,
        // keeping any dollar sign as matched.
        val total = lines
            .filter { it.lowercase(Locale.US).let { line -> "total" in line || "amount due" in line } }
            .asReversed()
            .firstNotNullOfOrNull { line -> amountRegex.findAll(line).lastOrNull()?.value }
            ?: amountHits.lastOrNull()?.value
        return Triple(score, merchant, total)
    }
}
