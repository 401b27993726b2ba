/*
 * Returns how many agents the operator client lists for a gateway.
 */
package net.cylarex.phonebridge3

import android.content.Context

suspend fun countAgents(
    ctx: Context,
    gateway: OpenClawNodePrefs.Profile
) = OpenClawOperatorClient.agents(ctx, gateway).size
