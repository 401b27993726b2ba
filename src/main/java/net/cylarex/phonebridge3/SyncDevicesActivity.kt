/*
 * Shows the sync clients paired with this phone's relay device and lets the user switch three sync
 * settings on or off for each one. After onCreate sets the Compose content, loadClients fetches
 * the list from the server with a GET. Toggling a switch calls updateClient, which POSTs the
 * single change and replaces the whole list with the list the server sends back. The activity
 * fields are Compose state, so each assignment redraws the screen. savingIds holds the clients
 * whose save is still running; their switches stay disabled until the save ends.
 */
package net.cylarex.phonebridge3

import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

class SyncDevicesActivity : AppCompatActivity() {

    /**
     * Always replaced as a whole by a parsed server response, from either the GET or the POST, and
     * never edited in place, so the cards show the server's state rather than the user's last tap.
     */
    private var clients by mutableStateOf<List<SyncClientRoute>>(emptyList())
    private var loading by mutableStateOf(false)
    private var errorText by mutableStateOf<String?>(null)
    /**
     * Ids of clients whose update POST is still running. Each change builds a new set with + or -,
     * so Compose sees a new value and redraws.
     */
    private var savingIds by mutableStateOf<Set<String>>(emptySet())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PhoneBridgeTheme {
                PhoneBridgeScreen(PhoneBridgeNav.SETTINGS) {
                    SyncDevicesScreen()
                }
            }
        }
        // Runs after setContent; the screen first draws with the default empty state and then
        // redraws as the load changes loading, clients and errorText.
        loadClients()
    }

    /**
     * A null or blank clientId gives the list path. For example, with deviceId "abc", no id gives
     * "/api/device/abc/sync-clients", and "x y" gives "/api/device/abc/sync-clients/x%20y" because
     * Uri.encode escapes each segment.
     */
    private fun clientPath(clientId: String? = null): String {
        val base = "/api/device/${Uri.encode(RelayPrefs.deviceId(this))}/sync-clients"
        return if (clientId.isNullOrBlank()) base else "$base/${Uri.encode(clientId)}"
    }

    private fun loadClients() {
        // Without pairing or a device id there is nothing to ask for, so the list is cleared and
        // the error is shown without a request.
        if (!RelayPrefs.paired(this) || RelayPrefs.deviceId(this).isBlank()) {
            clients = emptyList()
            errorText = "Pair a PhoneBridge Server first."
            loading = false
            return
        }

        loading = true
        errorText = null
        // The coroutine is tied to the activity lifecycle. Only the request runs on the IO
        // dispatcher, and the state fields are set back on the main thread.
        lifecycleScope.launch {
            try {
                val raw = withContext(Dispatchers.IO) {
                    RelayHttp.get(this@SyncDevicesActivity, clientPath())
                }
                clients = SyncClientRoute.parseList(raw)
            } catch (error: Throwable) {
                // Shows the exception's own message when it has one, otherwise a fixed fallback.
                errorText = error.message ?: "Could not load connected sync devices."
            } finally {
                // In finally so the spinner stops and Reload is enabled again after a failure too.
                loading = false
            }
        }
    }

    private fun updateClient(client: SyncClientRoute, field: String, enabled: Boolean) {
        // Ignores a second toggle on the same client while its save is pending. Other clients can
        // still save at the same time.
        if (savingIds.contains(client.id)) return
        savingIds = savingIds + client.id
        errorText = null
        lifecycleScope.launch {
            try {
                val body = SyncClientRoute.updateBody(field, enabled)
                val raw = withContext(Dispatchers.IO) {
                    RelayHttp.post(this@SyncDevicesActivity, clientPath(client.id), body)
                }
                // The POST response is parsed as the full client list, so one save refreshes every
                // card, not only the one that changed.
                clients = SyncClientRoute.parseList(raw)
            } catch (error: Throwable) {
                errorText = error.message ?: "Could not save sync setting."
            } finally {
                // Runs on success or failure, and re-enables that card's switches.
                savingIds = savingIds - client.id
            }
        }
    }

    @Composable
    private fun SyncDevicesScreen() {
        Surface(color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Sync devices",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Choose clipboard and verification-code sync independently for every paired desktop or browser.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                    // Disabled only while loading is true, so a fresh load can't be started from
                    // the button while one is still running.
                    Button(onClick = ::loadClients, enabled = !loading) {
                        Text("Reload")
                    }
                }

                if (loading) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }

                errorText?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }

                // The empty message needs all three conditions, so a failed load shows only the
                // error text and not "no devices".
                if (!loading && errorText == null && clients.isEmpty()) {
                    Text(
                        text = "No paired desktops or browsers are connected to this phone yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                for (client in clients) {
                    // The saving flag is set per card, so only the card being saved is disabled
                    // and shows "Saving…".
                    ClientCard(client, saving = savingIds.contains(client.id))
                }

                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Changes are sent once to PhoneBridge Server and pushed to the affected client. This screen does not poll in the background.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }

    @Composable
    private fun ClientCard(client: SyncClientRoute, saving: Boolean) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = client.label,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Compared without regard to case. Any other kind, including an empty one, is
                // shown as Desktop.
                val isBrowser = client.kind.equals("browser", ignoreCase = true)
                val kindLabel = if (isBrowser) "Browser" else "Desktop"
                // lastSeen is treated as epoch milliseconds, to match System.currentTimeMillis.
                // Zero or a negative value means never seen. Otherwise it becomes a relative span
                // with minute resolution, such as "5 minutes ago".
                val lastSeen = if (client.lastSeen > 0) {
                    DateUtils.getRelativeTimeSpanString(client.lastSeen, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
                } else {
                    "not seen yet"
                }
                Text(
                    text = "$kindLabel · last seen $lastSeen",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )

                // Each switch sends only its own field name with the new value; the text after the
                // arrows depends on the client kind.
                SyncSwitchRow(
                    label = "Phone → $kindLabel clipboard",
                    detail = "Copy phone clipboard changes to this client.",
                    checked = client.phoneToClientClipboard,
                    disabled = saving,
                    onChange = { updateClient(client, "sync_phone_to_client_clipboard", it) }
                )
                SyncSwitchRow(
                    label = "$kindLabel → phone clipboard",
                    detail = if (isBrowser) "Browsers cannot watch the OS clipboard continuously. Manual transfer still works; this allows browser-origin automatic sync when the browser can initiate it." else "Allow automatic clipboard pushes from this desktop to the phone.",
                    checked = client.clientToPhoneClipboard,
                    disabled = saving,
                    onChange = { updateClient(client, "sync_client_to_phone_clipboard", it) }
                )
                SyncSwitchRow(
                    label = "Verification codes → $kindLabel",
                    detail = "Push detected one-time/sign-in codes to this client.",
                    checked = client.verificationCodes,
                    disabled = saving,
                    onChange = { updateClient(client, "sync_verification_codes", it) }
                )

                if (saving) {
                    Text("Saving…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        }
    }

    @Composable
    private fun SyncSwitchRow(
        label: String,
        detail: String,
        checked: Boolean,
        disabled: Boolean,
        onChange: (Boolean) -> Unit
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
                Text(label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            // checked comes from the client data, so the switch only moves once the POST returns a
            // list with the new value. On failure it stays as it was.
            Switch(checked = checked, enabled = !disabled, onCheckedChange = onChange)
        }
    }
}
