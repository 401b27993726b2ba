/*
 * Holds one RowScope composable showing the connected desktops text, built once as an object field
 * and reused.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSyncRoutingActivity {
    internal val connectedDesktopsLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Connected desktops & browsers")
    }
}
