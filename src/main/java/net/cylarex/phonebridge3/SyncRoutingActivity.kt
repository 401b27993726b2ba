/*
 * Builds a Compose settings screen where the user sets, for each sync capability, whether it goes
 * through the server or the LAN, and which capabilities keep a standing connection. It also has a
 * switch for auto-copying verification codes and a button that opens the per-device screen. Each
 * switch reads its starting value once from SyncCapabilityPrefs or VerificationCodeHelper and
 * keeps it in remembered Compose state. A toggle updates that state and then calls the matching
 * setter. The header and every row share the same column weights, so the switches line up under
 * the Server and LAN titles.
 */
package net.cylarex.phonebridge3

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

class SyncRoutingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PhoneBridgeTheme(this) {
                PhoneBridgeScreen(PhoneBridgeNav.SETTINGS) {
                    RoutingScreen()
                }
            }
        }
    }

    /**
     * Lays out two tables, routing and then the always-connected exceptions, each made of a
     * header, dividers and one row per capability.
     */
    @Composable
    private fun RoutingScreen() {
        Surface(color = MaterialTheme.colorScheme.background) {
            // The column scrolls because its height grows with the number of capabilities, which
            // this screen does not bound.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Text("Sync routing", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    "Choose where each capability syncs. This is the only place that controls Server/LAN routing and Always-connected exceptions.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )

                // Opens SyncDevicesActivity on top of this one; its label content comes from
                // connectedDesktopsLabel.
                Button(
                    onClick = { startActivity(Intent(this@SyncRoutingActivity, SyncDevicesActivity::class.java)) },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsSyncRoutingActivity.connectedDesktopsLabel
                )

                Text(
                    "Set Phone → device clipboard, device → phone clipboard, and verification-code sync independently for every paired desktop or browser.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                CodeCopyRow()

                HorizontalDivider()
                RoutingHeader()
                HorizontalDivider()
                // Every capability gets a RouteRow, each followed by its own divider, so the last
                // row is closed off as well.
                SyncCapabilityPrefs.capabilities.forEach { capability ->
                    RouteRow(capability)
                    HorizontalDivider()
                }

                Text("Always connected", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    "Keep these off unless a capability truly needs a standing connection.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // The same header is reused here so the Always switches sit in the same columns as
                // the routing switches above.
                RoutingHeader()
                HorizontalDivider()
                // Only capabilities with supportsAlways appear; if none qualify, this section
                // shows just its title, text, header and one divider.
                SyncCapabilityPrefs.capabilities
                    .filter { it.supportsAlways }
                    .forEach { capability ->
                        AlwaysRow(capability)
                        HorizontalDivider()
                    }
            }
        }
    }

    /**
     * Toggles verification-code auto-copy, which is stored through VerificationCodeHelper and not
     * through SyncCapabilityPrefs.
     */
    @Composable
    private fun CodeCopyRow() {
        // remember has no key, so the helper is read once when the row enters composition; later
        // changes made elsewhere are not picked up until it is recomposed from scratch.
        var enabled by remember { mutableStateOf(VerificationCodeHelper.enabled(this)) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Auto-copy verification codes", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(
                    "Copy likely sign-in / one-time codes from PhoneBridge notifications to the phone clipboard.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // Local state is set before the helper call so the switch moves at once, even while
            // the write is still in progress.
            Switch(
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    VerificationCodeHelper.setEnabled(this@SyncRoutingActivity, it)
                }
            )
        }
    }

    /**
     * Its weights must match those in RouteRow and AlwaysRow. They add up to 1.62, so the label
     * column gets about 62% of the width, Server about 21% and LAN about 17%.
     */
    @Composable
    private fun RoutingHeader() {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Capability", modifier = Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text("Server", modifier = Modifier.weight(.34f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text("LAN", modifier = Modifier.weight(.28f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    @Composable
    private fun RouteRow(capability: SyncCapabilityPrefs.Capability) {
        // Both the capability key and the section go into the remember key, for example
        // "clipboard:route:server", so each row keeps its own state. If a row is reused for a
        // different capability, the value is read again from the prefs.
        var server by remember("${capability.key}:route:server") { mutableStateOf(SyncCapabilityPrefs.serverEnabled(this, capability.key)) }
        var lan by remember("${capability.key}:route:lan") { mutableStateOf(SyncCapabilityPrefs.lanEnabled(this, capability.key)) }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(capability.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(capability.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            // Every capability gets a Server switch; only the LAN column depends on supportsLan.
            Switch(
                checked = server,
                onCheckedChange = { next ->
                    server = next
                    SyncCapabilityPrefs.setServerEnabled(this@SyncRoutingActivity, capability.key, next)
                },
                modifier = Modifier.weight(.34f)
            )
            // A capability without LAN support shows a dash with the same .28 weight, so the row
            // keeps the header's column widths.
            if (capability.supportsLan) {
                Switch(
                    checked = lan,
                    onCheckedChange = { next ->
                        lan = next
                        SyncCapabilityPrefs.setLanEnabled(this@SyncRoutingActivity, capability.key, next)
                    },
                    modifier = Modifier.weight(.28f)
                )
            } else {
                Text("—", modifier = Modifier.weight(.28f), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    /**
     * Same layout and write-through pattern as RouteRow, but it reads and writes the always flags
     * instead of the routing flags.
     */
    @Composable
    private fun AlwaysRow(capability: SyncCapabilityPrefs.Capability) {
        // The "always" part of the key keeps this state apart from the RouteRow state for the same
        // capability, which uses "route".
        var server by remember("${capability.key}:always:server") { mutableStateOf(SyncCapabilityPrefs.serverAlways(this, capability.key)) }
        var lan by remember("${capability.key}:always:lan") { mutableStateOf(SyncCapabilityPrefs.lanAlways(this, capability.key)) }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(capability.label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Only the capability keyed "clipboard" gets its own description; every other one
                // gets the generic exception text.
                Text(
                    if (capability.key == "clipboard") "Automatically mirror clipboard changes through PhoneBridge Server" else "Standing connection exception",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // Writes the new value through setServerAlways, leaving the routing flag from RouteRow
            // unchanged.
            Switch(
                checked = server,
                onCheckedChange = { next ->
                    server = next
                    SyncCapabilityPrefs.setServerAlways(this@SyncRoutingActivity, capability.key, next)
                },
                modifier = Modifier.weight(.34f)
            )
            // The dash branch mirrors RouteRow, so capabilities without LAN support can only be
            // marked always-connected through the server.
            if (capability.supportsLan) {
                Switch(
                    checked = lan,
                    onCheckedChange = { next ->
                        lan = next
                        SyncCapabilityPrefs.setLanAlways(this@SyncRoutingActivity, capability.key, next)
                    },
                    modifier = Modifier.weight(.28f)
                )
            } else {
                Text("—", modifier = Modifier.weight(.28f), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
