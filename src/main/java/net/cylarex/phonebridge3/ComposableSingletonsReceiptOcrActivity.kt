/*
 * Holds five fixed text labels as composable lambdas with a RowScope receiver, which matches the
 * content slot of a Material3 Button. Each lambda lives in the object, so it is created once and
 * reused on every recomposition.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReceiptOcrActivity {
    internal val scanExistingPhotosLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Scan existing photos")
    }

    internal val chooseReceiptLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Choose receipt")
    }

    internal val retryOcrLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Retry OCR")
    }

    internal val chatGptLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "ChatGPT")
    }

    internal val ignoreLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Ignore")
    }
}
