/*
 * Holds the home screen's fixed card content and button labels as composable lambdas stored in
 * fields, so the same instances are reused across compositions. introCard is a ColumnScope
 * extension that lays out a headline and a description inside its own padded Column. The four
 * label fields are RowScope extensions that each hold one Text, which suits row-shaped content
 * slots such as button content.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content and button labels shared by the home screen, kept as singleton composable lambdas.
object ComposableSingletonsPhoneBridgeHomeFragment {
    /**
     * Padding is 16dp horizontally and 15dp vertically, with 7dp between the two texts. The
     * description takes the theme's onSurfaceVariant color, so it follows whichever color scheme
     * is active.
     */
    internal val introCard: @Composable (ColumnScope.() -> Unit) = {
        Column(Modifier.padding(16.dp, 15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text("One bridge. Everything connected.", fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text(
                "PhoneBridge keeps the Galaxy connected to your server, local KDE/Zorin devices, OpenClaw nodes, Mattermost, messages, files, notifications, and receipts.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
    }

    /**
     * Unlike the permission screen's labels, these are plain composable lambdas with no explicit
     * key or tracking flag.
     */
    internal val serverAndSyncLabel: @Composable (RowScope.() -> Unit) = {
        Text("Server & sync")
    }

    internal val localDevicesLabel: @Composable (RowScope.() -> Unit) = {
        Text("Local devices")
    }

    internal val connectionsLabel: @Composable (RowScope.() -> Unit) = {
        Text("OpenClaw / Mattermost connections")
    }

    internal val receiptInboxLabel: @Composable (RowScope.() -> Unit) = {
        Text("Receipt inbox")
    }
}
