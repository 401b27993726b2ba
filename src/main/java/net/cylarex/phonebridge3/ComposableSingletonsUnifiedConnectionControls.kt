/*
 * Holds one RowScope composable that draws the open local devices text, created once and shared
 * across recompositions.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUnifiedConnectionControls {
    internal val openLocalDevicesLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Open local devices")
    }
}
