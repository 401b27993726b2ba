/*
 * Starts the first load of the controller list by passing the caller's scope and state holders to
 * ServersFragment.refreshControllers.
 */
package net.cylarex.phonebridge3

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

fun initialRefresh(
    scope: CoroutineScope,
    ctx: Context,
    controllers: MutableState<List<OpenClawUiPrefs.Controller>>,
    message: MutableState<String>
) {
    ServersFragment.refreshControllers(
        scope,
        ctx,
        controllers,
        message
    )
}
