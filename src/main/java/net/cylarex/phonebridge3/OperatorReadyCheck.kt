/*
 * Tests the operator connection by counting agents on the IO dispatcher, then writes a status line
 * into a Compose state.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun operatorReadyCheck(ctx: Context, gateway: OpenClawNodePrefs.Profile, message: MutableState<String>) {
    try {
        val count = withContext(Dispatchers.IO) { agentCount(ctx, gateway) }
        message.value = "Operator ready · $count agents."
    } catch (e: OpenClawOperatorClient.PairingRequired) {
        // A blank request id means there is no specific request to name.
        message.value = if (e.requestId.isBlank()) "Operator pairing required." else "Approve OpenClaw pairing request ${e.requestId}."
    } catch (e: Throwable) {
        message.value = e.message ?: "Operator test failed"
    }
}
