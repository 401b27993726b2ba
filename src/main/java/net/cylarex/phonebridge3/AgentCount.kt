/*
 * Counts agents the operator client lists for one gateway profile.
 */
package net.cylarex.phonebridge3

import android.content.Context

internal suspend fun agentCount(ctx: Context, gateway: OpenClawNodePrefs.Profile): Int {
    return OpenClawOperatorClient.agents(ctx, gateway).size
}
