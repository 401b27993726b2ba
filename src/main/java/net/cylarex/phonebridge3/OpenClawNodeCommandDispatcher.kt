package net.cylarex.phonebridge3

import android.content.Context
import org.json.JSONObject

/**
 * The phone as an OpenClaw node runs the same commands the PhoneBridge server sends, through the
 * same handlers and the same capability switches, so a command turned off for the server is off
 * for the gateway too.
 */
object OpenClawNodeCommandDispatcher {
    val commands: List<String> get() = RelayCommandProcessor.commandTypes

    // The capability keys those commands are gated by, as the gateway groups what a node offers.
    val capabilities: List<String> get() = commands.mapNotNull { SyncCapabilityPrefs.commandCapability(it) }.distinct()

    /** Throws SecurityException (switched off, permission missing) or IllegalArgumentException (unknown command). */
    suspend fun dispatch(context: Context, command: String, params: JSONObject): JSONObject =
        RelayCommandProcessor.run(context, command, params)
}
