/*
 * Maps push frame types to actions: three mark alive, only "ready" reconciles SMS.
 */
package net.cylarex.phonebridge3

internal object SelfHostedPushFramePolicy {
    fun marksAlive(type: String): Boolean =
        type == "ready" || type == "keepalive" || type == "wake"

    fun reconcilesSms(type: String): Boolean = type == "ready"
}
