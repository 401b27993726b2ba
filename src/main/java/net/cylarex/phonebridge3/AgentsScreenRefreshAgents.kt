/*
 * Fetches the agent list by passing the context straight to OpenClawServerRelay.agents.
 */
package net.cylarex.phonebridge3

import android.content.Context

internal suspend fun agentsScreenRefreshAgents(ctx: Context): List<OpenClawUiPrefs.Agent> =
    OpenClawServerRelay.agents(ctx)
