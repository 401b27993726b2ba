package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun checkForUpdate(
    context: Context,
    onMessage: (String) -> Unit,
    updateBusy: MutableState<Boolean>,
) {
    try {
        val result = RelayUpdater.checkAndInstall(context)
        if (result.optBoolean("update_available")) {
            onMessage("Update ${result.optString("version_name")} downloaded and verified. Opening Android installer…")
        } else {
            onMessage("PhoneBridge is up to date (1.0.37).")
        }
    } catch (error: Throwable) {
        onMessage(error.message ?: "Update failed")
    } finally {
        // Cleared in finally so the busy flag resets on success, when no update is available, and
        // on any Throwable.
        updateBusy.value = false
    }
}
