/*
 * Draws the app's shared header and places each screen's content below it. PhoneBridgeScreen
 * stacks PhoneBridgeTopMenu above a caller-supplied slot, and the menu builds one button per route
 * and hands the tapped route to PhoneBridgeNav.open. The caller-supplied current route is the only
 * input, so each screen must pass its own route for its button to show as selected.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-of-app navigation between Chat, Receipts, Servers, Devices, and Settings.
 * The entry for the current route is disabled and marked with a check mark.
 */
@Composable
fun PhoneBridgeTopMenu(current: String) {
    // Read here during composition because the onClick lambdas below are not composable and cannot
    // read LocalContext themselves.
    val context = LocalContext.current
    Surface(color = MaterialTheme.colorScheme.background, tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text("PhoneBridge", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The horizontal scroll lets the five buttons stay on one row when they are wider than
            // the screen.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            ) {
                // If current matches none of these routes, every button stays enabled and none
                // gets a check mark.
                listOf(
                    PhoneBridgeNav.CHAT to "Chat + Agents",
                    PhoneBridgeNav.RECEIPTS to "Receipts",
                    PhoneBridgeNav.SERVERS to "Servers",
                    PhoneBridgeNav.DEVICES to "Devices",
                    PhoneBridgeNav.SETTINGS to "Settings",
                ).forEach { pair ->
                    OutlinedButton(
                        onClick = { PhoneBridgeNav.open(context, pair.first) },
                        modifier = Modifier.padding(end = 6.dp),
                        enabled = pair.first != current,
                    ) { Text("${if (pair.first == current) "✓ " else ""}${pair.second}") }
                }
            }
        }
    }
}

@Composable
fun PhoneBridgeScreen(current: String, content: @Composable () -> Unit) {
    Column {
        PhoneBridgeTopMenu(current)
        // The weight makes the content fill whatever height the menu leaves.
        Box(Modifier.weight(1f)) { content() }
    }
}
