// Test stand-in for ML Kit's InputImage, compiled with the tests only so it comes ahead of the AAR
// class on the Robolectric class path. Only fromFilePath, the member ReceiptOcr calls: it keeps the
// image bytes for the TextRecognizer stand-in, which hands them to tesseract.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(internal val bytes: ByteArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage =
            InputImage(context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() } ?: throw IOException("Cannot open $imageUri"))
    }
}
