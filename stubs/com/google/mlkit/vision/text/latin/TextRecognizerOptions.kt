// Test stand-in for ML Kit's Latin TextRecognizerOptions, compiled with the tests only so it comes
// ahead of the AAR class on the Robolectric class path. Only DEFAULT_OPTIONS, which ReceiptOcr reads.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
