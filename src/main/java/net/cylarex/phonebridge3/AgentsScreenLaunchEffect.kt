/*
 * Suspending launch hook that passes all seven arguments unchanged, by name, to
 * agentsScreenRefresh and adds no logic of its own. The busy, message, source, agents and selected
 * states are handed on as the same MutableState objects, so any change agentsScreenRefresh makes
 * to them reaches the caller.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun agentsScreenLaunchEffect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    ctx: Context,
    source: MutableState<String>,
    agents: MutableState<List<OpenClawUiPrefs.Agent>>,
    selected: MutableState<String>,
): Unit = agentsScreenRefresh(
    scope = scope,
    busy = busy,
    message = message,
    ctx = ctx,
    source = source,
    agents = agents,
    selected = selected,
)
