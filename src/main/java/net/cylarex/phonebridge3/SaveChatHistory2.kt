package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.runtime.MutableState
import net.cylarex.phonebridge3.OpenClawUiPrefs.ChatEntry

fun saveChatHistory2(ctx: Context, history: MutableState<List<ChatEntry>>) {
    // Same as saveChatHistory1: stores only the list present at call time.
    OpenClawUiPrefs.saveHistory(ctx, history.value)
}
