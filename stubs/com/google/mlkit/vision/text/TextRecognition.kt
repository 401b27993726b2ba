// Test stand-in for ML Kit's on-device text recognition (TextRecognition, TextRecognizer, Text,
// TextRecognizerOptionsInterface), compiled with the tests only so it comes ahead of the AAR classes
// on the Robolectric class path. Only the members ReceiptOcr calls. It reads the text for real by
// running Debian's tesseract CLI (package tesseract-ocr with tesseract-ocr-eng) on the image.
package com.google.mlkit.vision.text

import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException

interface TextRecognizerOptionsInterface

interface TextRecognizer : OptionalModuleApi, Closeable {
    fun process(image: InputImage): Task<Text>
}

class Text(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> =
            try { Tasks.forResult(Text(tesseract(image.bytes))) } catch (e: Exception) { Tasks.forException(e) }

        override fun getOptionalFeatures(): Array<Feature> = emptyArray()

        override fun close() {}
    }

    private fun tesseract(bytes: ByteArray): String {
        val image = File.createTempFile("ocr", ".img")
        val errors = File.createTempFile("ocr", ".err")
        try {
            image.writeBytes(bytes)
            // --psm 6 reads the picture as one block of lines, so a receipt's item and amount columns
            // stay on one line as ML Kit's line grouping keeps them.
            val process = ProcessBuilder("tesseract", image.path, "stdout", "-l", "eng", "--psm", "6")
                .redirectError(errors)
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .start()
            val text = process.inputStream.bufferedReader().use { it.readText() }
            if (process.waitFor() != 0) throw IOException("tesseract failed: ${errors.readText().trim()}")
            return text
        } finally {
            image.delete()
            errors.delete()
        }
    }
}
