/*
 * Defines fixed-text composable lambdas as top-level values, so each is created once when the
 * file's class initializes and is shared by every caller. The lambdas with a RowScope receiver
 * match the content slot type of Material3 buttons. The receiver-less ones match plain slots such
 * as a text field's label.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Hoisted composable label lambdas used by ServersFragment.

internal val useLabel: @Composable (RowScope.() -> Unit) = {
    Text("Use")
}

internal val reconnectLabel: @Composable (RowScope.() -> Unit) = {
    Text("Reconnect")
}

internal val removeLabel: @Composable (RowScope.() -> Unit) = {
    Text("Remove")
}

/**
 * Without a RowScope receiver, this type cannot be passed where a button content lambda is
 * expected, and a RowScope lambda cannot be passed here.
 */
internal val serverNameLabel: @Composable () -> Unit = {
    Text("Server name (optional)")
}

internal val serverUrlLabel: @Composable () -> Unit = {
    Text("Server URL")
}

internal val pairingCodeLabel: @Composable () -> Unit = {
    Text("Pairing code")
}

internal val restartLabel: @Composable (RowScope.() -> Unit) = {
    Text("Restart connection & sync")
}

internal val gatewayNameLabel: @Composable () -> Unit = {
    Text("Gateway name (optional)")
}

/**
 * The text only names both URL schemes; nothing here checks what the user enters.
 */
internal val gatewayUrlLabel: @Composable () -> Unit = {
    Text("Gateway URL · wss:// or https://")
}

internal val gatewayTokenLabel: @Composable () -> Unit = {
    Text("Gateway token (optional)")
}

internal val gatewayPasswordLabel: @Composable () -> Unit = {
    Text("Gateway password (optional)")
}

internal val phoneNodeNameLabel: @Composable () -> Unit = {
    Text("Phone node display name (optional)")
}

internal val addAndConnectLabel: @Composable (RowScope.() -> Unit) = {
    Text("Add & connect")
}

internal val retryNodeLabel: @Composable (RowScope.() -> Unit) = {
    Text("Retry Node")
}

internal val testChatLabel: @Composable (RowScope.() -> Unit) = {
    Text("Test Chat / Agents")
}

internal val advancedManagerLabel: @Composable (RowScope.() -> Unit) = {
    Text("Advanced OpenClaw connection manager")
}

internal val loadNodesLabel: @Composable (RowScope.() -> Unit) = {
    Text("Load Nodes")
}

internal val refreshControllersLabel: @Composable (RowScope.() -> Unit) = {
    Text("Refresh controllers")
}

internal val refreshNodesLabel: @Composable (RowScope.() -> Unit) = {
    Text("Refresh nodes")
}

/**
 * Every string in this file is a literal rather than a string resource, so none of it follows the
 * device language.
 */
internal val manageServersLabel: @Composable (RowScope.() -> Unit) = {
    Text("Manage Mattermost servers")
}
