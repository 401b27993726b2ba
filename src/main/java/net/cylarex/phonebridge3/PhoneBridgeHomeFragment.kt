package net.cylarex.phonebridge3

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import org.alvevex.kdeconnect.ui.compose.PhoneBridgeTheme

/** The home screen MainActivity shows when no section is asked for. */
class PhoneBridgeHomeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent { PhoneBridgeTheme(context) { HomeScreen() } }
        }

    @Composable
    private fun HomeScreen() {
        val context = requireContext()
        val labels = ComposableSingletonsPhoneBridgeHomeFragment
        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedCard(Modifier.fillMaxWidth(), colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                    labels.introCard(this)
                }
                Button(onClick = { PhoneBridgeNav.open(context, PhoneBridgeNav.SERVERS) }, modifier = Modifier.fillMaxWidth()) {
                    labels.serverAndSyncLabel(this)
                }
                OutlinedButton(onClick = { PhoneBridgeNav.open(context, PhoneBridgeNav.DEVICES) }, modifier = Modifier.fillMaxWidth()) {
                    labels.localDevicesLabel(this)
                }
                OutlinedButton(onClick = { startActivity(Intent(context, OpenClawIntegrationActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) {
                    labels.connectionsLabel(this)
                }
                OutlinedButton(onClick = { PhoneBridgeNav.open(context, PhoneBridgeNav.RECEIPTS) }, modifier = Modifier.fillMaxWidth()) {
                    labels.receiptInboxLabel(this)
                }
            }
        }
    }
}
