package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import net.cylarex.phonebridge3.OpenClawUiPrefs.ChatEntry

fun saveChatHistory(ctx: Context, history: MutableState<List<ChatEntry>>) {
    // Persists the list history holds now; later changes need another call.
    OpenClawUiPrefs.saveHistory(ctx, history.value)
}
