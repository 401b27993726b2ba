/*
 * Forwards every argument, unchanged and in the same order, to
 * OpenClawChatFragment.chatScreenRefreshHistory so callers can use it as a top-level function.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.cylarex.phonebridge3.OpenClawUiPrefs.ChatEntry
import net.cylarex.phonebridge3.OpenClawUiPrefs.Controller

/**
 * The states arrive as MutableState holders rather than values, so the callee can write busy,
 * status, history, controller, agent label and profile back into the caller's state.
 */
fun chatScreenRefreshHistory(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    ctx: Context,
    fragment: OpenClawChatFragment,
    directProfile: MutableState<OpenClawNodePrefs.Profile?>,
    agentLabel: MutableState<String>,
    controller: MutableState<Controller?>,
    history: MutableState<List<ChatEntry>>,
    status: MutableState<String>
) {
    OpenClawChatFragment.chatScreenRefreshHistory(
        scope,
        busy,
        ctx,
        fragment,
        directProfile,
        agentLabel,
        controller,
        history,
        status
    )
}
