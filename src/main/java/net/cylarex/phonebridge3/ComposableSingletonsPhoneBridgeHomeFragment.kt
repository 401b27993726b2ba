package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content and button labels shared by the home screen, kept as singleton composable lambdas.
@Suppress("UNCHECKED_CAST", "ClassName", "ObjectPropertyName")
object ComposableSingletonsPhoneBridgeHomeFragment {
    /**
     * The Compose compiler already makes each `@Composable` block below a ComposableLambda of its own;
     * the runtime's composableLambdaInstance would wrap it again and fail when called (its cast of
     * the block checks the arity, and a ComposableLambda reports 2). So this keeps the compiler's,
     * and key and tracked go unused.
     */
    private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

    /** Unchecked for the same reason: Kotlin's `as Function3` would check the arity too. */
    private fun <T> Any.unchecked(): T = this as T

    /**
     * Unlike the labels below, this takes a ColumnScope receiver, so it fits a column-style
     * content slot. The scope itself is never used.
     */
    internal val introCard: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -753792849,
        tracked = false,
        block = @Composable { _: ColumnScope ->
            Column(Modifier.padding(16.dp, 15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // The Column has 16 dp horizontal and 15 dp vertical padding. spacedBy puts 7 dp
                // between the two texts only, with no extra space before the first or after the
                // last.
                Text("One bridge. Everything connected.", fontSize = 21.sp, fontWeight = FontWeight.Bold)
                // The colour is read from MaterialTheme when this composes, so the body text
                // follows the active theme.
                Text(
                    "PhoneBridge keeps the Galaxy connected to your server, local KDE/Zorin devices, OpenClaw nodes, Mattermost, messages, files, notifications, and receipts.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }
        }
    ).unchecked()

    /**
     * The generic cast is unchecked, so a wrong receiver type would not be caught at this line.
     * The Int is the change-flags argument that comes with the Composer.
     */
    internal val serverAndSyncLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1577522447,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Server & sync")
        }
    ).unchecked()

    internal val localDevicesLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 177284678,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Local devices")
        }
    ).unchecked()

    internal val connectionsLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -2015854073,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("OpenClaw / Mattermost connections")
        }
    ).unchecked()

    internal val receiptInboxLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 85974472,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Receipt inbox")
        }
    ).unchecked()
}
