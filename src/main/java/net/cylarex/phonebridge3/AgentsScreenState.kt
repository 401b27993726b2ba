/*
 * Adapts the agents screen's Compose state to the lambda-based refresh on a new
 * OpenClawAgentsFragment instance: each MutableState is passed as a reader or writer lambda, so
 * the refresh fills the holders and the screen recomposes.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** The agents screen's refresh, on MutableState holders instead of the fragment's getters and setters. */
internal fun agentsScreenRefresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    ctx: Context,
    source: MutableState<String>,
    agents: MutableState<List<OpenClawUiPrefs.Agent>>,
    selected: MutableState<String>,
) = OpenClawAgentsFragment().refresh(
    scope, ctx, { busy.value }, { busy.value = it }, { message.value = it }, { source.value = it },
    { agents.value = it }, { selected.value = it }, { source.value }, { selected.value },
)

internal fun agentsScreenSelected(selected: MutableState<String>): String = selected.value

/**
 * Writing the holder is enough for any composable reading selected to recompose; nothing is stored
 * here.
 */
internal fun agentsScreenSelect(selected: MutableState<String>, id: String) {
    selected.value = id
}
