/*
 * Holds shared composable lambdas for chat content, one for a lazy list item and one for a row
 * label, each built once with the object.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsOpenClawChatFragment {
    /**
     * The LazyItemScope receiver means this runs as a lazy list item. Its colour is read from the
     * current MaterialTheme when composed, so the placeholder follows the active theme.
     */
    internal val noMessagesItem: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            "No messages yet.",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val refreshChatLabel: @Composable (RowScope.() -> Unit) = {
        Text("Refresh chat")
    }
}
