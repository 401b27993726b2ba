/*
 * Lists the OpenClaw node gateway profiles and Mattermost server profiles with their stored
 * statuses, with forms to add them and buttons to enable, disable, retry, test or remove them. The
 * lists live in Compose-observed properties that reload fills from OpenClawNodePrefs and
 * MattermostPrefs; it runs in onStart, after each change, and on every status broadcast received
 * between onStart and onStop. Node changes go through nodesChanged, which reconciles
 * OpenClawNodeService before reloading, while Mattermost changes only reload. A Mattermost test
 * runs on the IO dispatcher and its outcome is stored as that profile's status.
 */
package net.cylarex.phonebridge3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

/**
 * The OpenClaw node gateways and Mattermost servers, with their status: the node service's
 * notification opens it, and the Servers and Settings screens link to it.
 */
class OpenClawIntegrationActivity : AppCompatActivity() {
    // Each profile with its status, so a status change alone recomposes the list.
    private var nodes by mutableStateOf<List<Pair<OpenClawNodePrefs.Profile, OpenClawNodePrefs.Status>>>(emptyList())
    private var mattermost by mutableStateOf<List<Pair<MattermostPrefs.Profile, MattermostPrefs.Status>>>(emptyList())
    /**
     * One line for the whole screen: each action overwrites it, and it is drawn only while
     * non-blank.
     */
    private var message by mutableStateOf("")

    // The node service broadcasts each status change; the list follows it while the screen shows.
    private val statusReceiver = object : BroadcastReceiver() {
        // Reloading reads every profile and status again, so a broadcast for one profile refreshes
        // the whole list.
        override fun onReceive(context: Context, intent: Intent) = reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PhoneBridgeTheme {
                PhoneBridgeScreen(PhoneBridgeNav.SERVERS) { IntegrationScreen() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilter(OpenClawNodeService.ACTION_STATUS_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Reloading after registering means a status change written just after the read still
        // reaches the receiver; it also catches up on changes made while stopped.
        reload()
    }

    override fun onStop() {
        // Pairs with the registration in onStart; while stopped the lists are not updated, and the
        // next onStart reloads them.
        unregisterReceiver(statusReceiver)
        super.onStop()
    }

    private fun reload() {
        // Each status is read by the profile's id; assigning a new list to the observed property
        // is what makes the screen recompose.
        nodes = OpenClawNodePrefs.profiles(this).map { it to OpenClawNodePrefs.status(this, it.id) }
        mattermost = MattermostPrefs.profiles(this).map { it to MattermostPrefs.status(this, it.id) }
    }

    /** Every change to the node profiles ends here, so the service runs exactly the enabled ones. */
    private fun nodesChanged(text: String) {
        // Reconcile runs after the caller has written the prefs, so the service sees the new set
        // of enabled profiles before the list is reloaded.
        OpenClawNodeService.reconcile(this)
        message = text
        reload()
    }

    @Composable
    private fun IntegrationScreen() {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Section("OPENCLAW NODE") {
                nodes.forEach { (profile, status) ->
                    Text(profile.name, fontWeight = FontWeight.SemiBold)
                    // A disabled profile shows disabled instead of its state; the stored message
                    // follows after a dot only when it is non-blank.
                    Text("${profile.url}\n${if (profile.enabled) status.state else "disabled"}${if (status.message.isBlank()) "" else " · ${status.message}"}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // profile.enabled is the value from before the click, so it gives both the
                        // new setting (its negation) and the text: tapping Disable on an enabled
                        // gateway reports it disabled.
                        OutlinedButton(onClick = {
                            OpenClawNodePrefs.setEnabled(this@OpenClawIntegrationActivity, profile.id, !profile.enabled)
                            nodesChanged(if (profile.enabled) "${profile.name} disabled." else "${profile.name} enabled.")
                        }) { Text(if (profile.enabled) "Disable" else "Enable") }
                        if (profile.enabled) OutlinedButton(onClick = { OpenClawNodeService.retry(this@OpenClawIntegrationActivity, profile.id) }, content = retryNodeLabel)
                        // Removal also goes through nodesChanged, so the service is reconciled
                        // with the remaining profiles.
                        OutlinedButton(onClick = {
                            OpenClawNodePrefs.remove(this@OpenClawIntegrationActivity, profile.id)
                            nodesChanged("${profile.name} removed.")
                        }, content = removeLabel)
                    }
                }
                // The form's holders are remembered inside this section's content, so typed text
                // survives recomposition, including the reloads after each action.
                val name = remember { mutableStateOf("") }
                val url = remember { mutableStateOf("") }
                val token = remember { mutableStateOf("") }
                val password = remember { mutableStateOf("") }
                val display = remember { mutableStateOf("") }
                Field(name, gatewayNameLabel)
                Field(url, gatewayUrlLabel)
                Field(token, gatewayTokenLabel)
                Field(password, gatewayPasswordLabel)
                Field(display, phoneNodeNameLabel)
                // Any exception from save becomes the status line, using its message when it has
                // one, and the fields are left as typed so they can be corrected.
                OutlinedButton(onClick = {
                    runCatching {
                        OpenClawNodePrefs.save(this@OpenClawIntegrationActivity, name = name.value, url = url.value, gatewayToken = token.value, password = password.value, displayName = display.value)
                    }.onSuccess {
                        // Fields are cleared only on success; it is the value save returned, whose
                        // name goes into the message.
                        listOf(name, url, token, password, display).forEach { it.value = "" }
                        nodesChanged("${it.name} added.")
                    }.onFailure { message = it.message ?: "Could not add the gateway" }
                }, content = addAndConnectLabel)
            }
            Section("MATTERMOST") {
                mattermost.forEach { (profile, status) ->
                    Text(profile.name, fontWeight = FontWeight.SemiBold)
                    // Unlike nodes, a Mattermost profile has no enabled switch here, so its state
                    // is always shown.
                    Text("${profile.baseUrl}\n${status.state}${if (status.message.isBlank()) "" else " · ${status.message}"}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { testMattermost(profile) }) { Text("Test") }
                        OutlinedButton(onClick = {
                            MattermostPrefs.remove(this@OpenClawIntegrationActivity, profile.id)
                            message = "${profile.name} removed."
                            reload()
                        }, content = removeLabel)
                    }
                }
                val name = remember { mutableStateOf("") }
                val url = remember { mutableStateOf("") }
                val token = remember { mutableStateOf("") }
                val channel = remember { mutableStateOf("") }
                Field(name) { Text("Mattermost name (optional)") }
                Field(url) { Text("Mattermost URL") }
                Field(token) { Text("Access token") }
                Field(channel) { Text("Default channel id (optional)") }
                // The same save-then-clear pattern as the gateway form, but success only reloads,
                // since no service is reconciled for Mattermost.
                OutlinedButton(onClick = {
                    runCatching {
                        MattermostPrefs.save(this@OpenClawIntegrationActivity, name = name.value, baseUrl = url.value, token = token.value, defaultChannelId = channel.value)
                    }.onSuccess {
                        listOf(name, url, token, channel).forEach { it.value = "" }
                        message = "${it.name} added. Tap Test to check the token."
                        reload()
                    }.onFailure { message = it.message ?: "Could not add the Mattermost server" }
                }) { Text("Add Mattermost server") }
            }
        }
    }

    /** The result, the signed-in user or the server's error, is kept as the profile's status. */
    private fun testMattermost(profile: MattermostPrefs.Profile) {
        message = "Testing ${profile.name}…"
        lifecycleScope.launch {
            // The call runs on the IO dispatcher; success becomes connected with the signed-in
            // user, and any thrown error becomes an error status with its message or a fallback
            // text.
            val status = runCatching { withContext(Dispatchers.IO) { MattermostClient.test(profile) } }.fold(
                { MattermostPrefs.Status("connected", "Signed in as @${it.username}", it.username, it.userId) },
                { MattermostPrefs.Status("error", it.message ?: "Mattermost test failed") },
            )
            // The outcome is stored before reload, which reads it back from MattermostPrefs so the
            // list shows it.
            MattermostPrefs.setStatus(this@OpenClawIntegrationActivity, profile.id, status)
            message = "${profile.name}: ${status.message}"
            reload()
        }
    }

    @Composable
    private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }

    @Composable
    private fun Field(state: MutableState<String>, label: @Composable () -> Unit) {
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = label, singleLine = true)
    }
}
