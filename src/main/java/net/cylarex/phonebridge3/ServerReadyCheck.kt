/*
 * Probes a gateway by counting its agents on the IO dispatcher and reports the result through a
 * Compose state, naming the gateway and telling the user to retest after pairing.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun serverReadyCheck(gateway: OpenClawNodePrefs.Profile, ctx: Context, message: MutableState<String>) {
    try {
        val count = withContext(Dispatchers.IO) { agentCount(ctx, gateway) }
        message.value = "${gateway.name} ready for Chat and Agents · $count agents."
    } catch (e: OpenClawOperatorClient.PairingRequired) {
        message.value = if (e.requestId.isBlank()) "${gateway.name} needs operator pairing. Approve the pending device on OpenClaw, then tap Test Chat / Agents." else "Approve OpenClaw pairing request ${e.requestId}, then tap Test Chat / Agents."
    } catch (e: Throwable) {
        // Exceptions without a message get a fixed fallback text.
        message.value = e.message ?: "OpenClaw operator test failed"
    }
}
