package net.cylarex.phonebridge3

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun performPhoneBridgeWakePass(
    recoveryWatchdog: Boolean,
    selfHostedPushEnabled: Boolean,
    selfHostedRecentlyAlive: Boolean,
    timeoutMs: Long,
    reconcilePush: () -> Unit,
    pullCommands: suspend () -> Unit,
): WakePassResult {
    // A watchdog pass skips only when push is live.
    if (recoveryWatchdog && selfHostedPushEnabled && selfHostedRecentlyAlive) {
        return WakePassResult.SKIPPED_HEALTHY
    }
    return try {
        withTimeout(timeoutMs) {
            if (selfHostedPushEnabled) reconcilePush()
            pullCommands()
        }
        WakePassResult.COMPLETED
    } catch (timeout: TimeoutCancellationException) {
        WakePassResult.RETRY
    } catch (exception: CancellationException) {
        throw exception
    } catch (ioException: IOException) {
        WakePassResult.RETRY
    }
}

fun healthySelfHostedPush(
    selfHostedPushEnabled: Boolean,
    streamConnected: Boolean,
    recentlyAlive: Boolean,
): Boolean = selfHostedPushEnabled && streamConnected && recentlyAlive
