/*
 * Suspends while the lazy list animates to the last chat entry.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import net.cylarex.phonebridge3.OpenClawUiPrefs.ChatEntry

suspend fun scrollToLastEntry(listState: LazyListState, history: MutableState<List<ChatEntry>>) {
    // For an empty history lastIndex is -1, so the scroll is skipped.
    if (history.value.isNotEmpty()) {
        listState.animateScrollToItem(history.value.lastIndex)
    }
}
