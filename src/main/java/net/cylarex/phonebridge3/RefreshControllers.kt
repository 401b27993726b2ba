/*
 * Reloads the controller list from the registry into Compose state and reports success or the
 * error's message. On failure, the previous list is kept.
 */
package net.cylarex.phonebridge3

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONArray

suspend fun refreshControllers(
    ctx: Context,
    controllers: MutableState<JSONArray>,
    message: MutableState<String?>
) {
    try {
        controllers.value = ServerControllerRegistry.list(ctx)
        message.value = "Controller list refreshed"
    } catch (exception: Throwable) {
        message.value = exception.message ?: "Could not load controllers"
    }
}
