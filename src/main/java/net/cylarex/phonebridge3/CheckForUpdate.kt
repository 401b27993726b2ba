package net.cylarex.phonebridge3

import android.content.Context

import androidx.compose.runtime.MutableState

private suspend fun checkForUpdate(
    ctx: Context,
    message: MutableState<String>,
    updateBusy: MutableState<Boolean>
) {
    try {
        val result = RelayUpdater.checkAndInstall(ctx)
        // A missing update_available key reads as false and is reported as up to date.
        message.value = if (result.optBoolean("update_available")) {
            "Update verified. Android installer opened."
        } else "PhoneBridge is up to date."
    } catch (t: Throwable) {
        message.value = t.message ?: "Update failed"
    } finally {
        // Cleared on success and failure alike.
        updateBusy.value = false
    }
}
