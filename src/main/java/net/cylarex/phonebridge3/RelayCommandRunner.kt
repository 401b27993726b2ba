package net.cylarex.phonebridge3

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pulls this device's pending server commands, runs them and posts each result back. */
object RelayCommandRunner {
    /**
     * The server holds the request up to [pollTimeoutSec] while nothing is pending (0 answers at
     * once), so the read timeout leaves 15 s beyond that. Each command is delivered once, so a
     * failing one still gets its error result posted.
     */
    suspend fun fetchOnce(context: Context, pollTimeoutSec: Int): Unit = withContext(Dispatchers.IO) {
        val id = RelayPrefs.deviceId(context)
        val commands = RelayHttp.get(context, "/api/device/$id/commands?wait=$pollTimeoutSec", readTimeoutMs = (pollTimeoutSec + 15) * 1000)
            .optJSONArray("commands") ?: return@withContext
        for (i in 0 until commands.length()) {
            val command = commands.optJSONObject(i) ?: continue
            val result = RelayCommandProcessor.process(context, command)
            RelayHttp.post(context, "/api/device/$id/commands/${command.optString("id")}/result", result)
        }
    }
}
