package net.cylarex.phonebridge3

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Runs the first server-sync request of a session. Cancellation is rethrown; a transport
 * error is reported to [onTransportError] and followed by a short [backoff].
 */
internal suspend fun performInitialServerSyncSafely(
    perform: suspend () -> Unit,
    onTransportError: (IOException) -> Unit = {},
    backoff: suspend (Long) -> Unit = { delayMillis -> delay(delayMillis) },
) {
    try {
        perform()
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation stops the session instead of being swallowed.
        throw cancelled
    } catch (transportError: IOException) {
        // Only IOException is reported and backed off; other errors propagate to the caller.
        onTransportError(transportError)
        backoff(2_000L)
    }
}
