package net.cylarex.phonebridge3

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReceiptScreen(
    uri: Uri?,
    text: String,
    status: String,
    merchant: String?,
    total: String?,
    busy: Boolean,
    queue: List<ReceiptItem>,
    watchEnabled: Boolean,
    autoSend: Boolean,
    routeServer: Boolean,
    routeDesktop: Boolean,
    routeRsync: Boolean,
    routeWebhook: Boolean,
    onPickImage: () -> Unit,
    onRunOcr: () -> Unit,
    onScanExisting: () -> Unit,
    onSend: (ReceiptItem) -> Unit,
    onShare: (ReceiptItem) -> Unit,
    onIgnore: (ReceiptItem) -> Unit,
    onWatchChanged: (Boolean) -> Unit,
    onAutoSendChanged: (Boolean) -> Unit,
    onRouteServerChanged: (Boolean) -> Unit,
    onRouteDesktopChanged: (Boolean) -> Unit,
    onRouteRsyncChanged: (Boolean) -> Unit,
    onRouteWebhookChanged: (Boolean) -> Unit,
) {
    val labels = ComposableSingletonsReceiptOcrActivity
    Surface(color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text("Receipts", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onPickImage, enabled = !busy, content = labels.chooseReceiptLabel)
                // Retry needs an image chosen in this session.
                OutlinedButton(onClick = onRunOcr, enabled = !busy && uri != null, content = labels.retryOcrLabel)
            }
            OutlinedButton(onClick = onScanExisting, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = labels.scanExistingPhotosLabel)
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            merchant?.let { Text("Merchant: $it", fontWeight = FontWeight.Medium) }
            total?.let { Text("Total: $it", fontWeight = FontWeight.Medium) }
            if (text.isNotBlank()) Text(text, fontFamily = FontFamily.Monospace, fontSize = 12.sp)

            HorizontalDivider()
            ReceiptToggle("Watch new photos", watchEnabled, onWatchChanged)
            ReceiptToggle("Send automatically", autoSend, onAutoSendChanged)
            Text("Destinations", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            ReceiptToggle("PhoneBridge server", routeServer, onRouteServerChanged)
            ReceiptToggle("Desktop", routeDesktop, onRouteDesktopChanged)
            ReceiptToggle("rsync", routeRsync, onRouteRsyncChanged)
            ReceiptToggle("Webhook", routeWebhook, onRouteWebhookChanged)

            HorizontalDivider()
            Text("Queue", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Ignored items stay in the database so a rescan does not queue them again.
            queue.filter { it.state != "ignored" }.forEach { item ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(item.merchant ?: item.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        listOfNotNull(item.total, "score ${(item.score * 100.0).toInt()}%", item.state).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    item.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Button(onClick = { onSend(item) }, enabled = !busy) { Text("Send") }
                        OutlinedButton(onClick = { onShare(item) }, content = labels.chatGptLabel)
                        TextButton(onClick = { onIgnore(item) }, content = labels.ignoreLabel)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun ReceiptToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label is as easy to hit as the switch.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}
