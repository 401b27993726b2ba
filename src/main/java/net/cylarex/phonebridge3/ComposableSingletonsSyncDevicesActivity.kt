/*
 * Holds a single RowScope composable that draws the Refresh text, created once and reused across
 * recompositions.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSyncDevicesActivity {
    internal val refreshLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Refresh")
    }
}
