/*
 * Draws one agent entry of a lazy list as an outlined card and lets the user make that agent the
 * current one. An instance holds the agent list, the shared selection state and a Context. Compose
 * calls invoke with an item index, and the card reads the agent at that index. Its button saves
 * the choice through OpenClawUiPrefs before writing the agent id into the shared selection.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AgentsScreenItemContent(
    private val items: List<OpenClawUiPrefs.Agent>,
    private val selected: MutableState<String>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or this line throws IndexOutOfBoundsException.
        val agent: OpenClawUiPrefs.Agent = items[i]
        val isSelected = agent.id == agentsScreenSelected(selected)
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(agent.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    buildString {
                        append(agent.id)
                        // The separator and model appear only when model has text: id a1 with a
                        // blank model shows a1, and with model m2 it shows a1 · m2.
                        if (agent.model.isNotBlank()) {
                            append(" · ")
                            append(agent.model)
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                OutlinedButton(onClick = {
                    OpenClawUiPrefs.saveAgent(ctx, agent)
                    agentsScreenSelect(selected, agent.id)
                }) {
                    Text(if (isSelected) "✓ Selected" else "Use this agent")
                }
            }
        }
    }
}
