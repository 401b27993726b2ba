/*
 * Holds one shared composable lambda with a RowScope receiver, built once with the object, that
 * renders a fixed chat-opening label.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOpenClawAgentsFragment {
    internal val openChatLabel: @Composable (RowScope.() -> Unit) = {
        Text("Open chat")
    }
}
