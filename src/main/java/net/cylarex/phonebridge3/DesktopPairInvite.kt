/*
 * Requests a DesktopBridge pairing code for the active server on the IO dispatcher and writes the
 * result into Compose state. On success it stores the code and a ready message. On any error it
 * clears the code and shows the error text.
 */
package net.cylarex.phonebridge3

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun desktopPairInvite(
    ctx: Context,
    active: RelayPrefs.ServerProfile,
    desktopPairCode: MutableState<String>,
    message: MutableState<String>,
    desktopPairBusy: MutableState<Boolean>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            requestDesktopInvite(
                ctx,
                active
            )
        }
        // optString yields an empty string when pairing_code is absent, and the success message is
        // still set.
        desktopPairCode.value = response.optString("pairing_code")
        message.value = "DesktopBridge pairing code ready."
    } catch (error: Throwable) {
        desktopPairCode.value = ""
        message.value = error.message ?: "Could not create DesktopBridge pairing code"
    } finally {
        // Runs on success and failure alike, so the busy flag always drops.
        desktopPairBusy.value = false
    }
}
