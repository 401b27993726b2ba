/*
 * Holds each fixed English label or placeholder as a composable lambda that renders a single Text.
 * Because the lambdas are vals of an object, each is created once on first access, and every later
 * read returns that same instance. The type of each lambda decides where it can be passed: lambdas
 * with a RowScope receiver fit slots such as a Material3 Button's content, while plain ones fit
 * optional label or placeholder slots.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas (button labels, field labels and placeholders) used by the relay screen.
 */
object ComposableSingletonsRelayFragment {
    /**
     * The RowScope receiver is only there so the type matches a row-shaped slot; the Text inside
     * does not use it.
     */
    internal val useLabel: @Composable RowScope.() -> Unit = {
        Text("Use")
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    /**
     * No receiver here, which matches the label and placeholder parameters of Material3 text
     * fields.
     */
    internal val serverNameLabel: @Composable () -> Unit = {
        Text("Server name (optional)")
    }

    internal val serverNamePlaceholder: @Composable () -> Unit = {
        Text("Home server")
    }

    internal val serverUrlLabel: @Composable () -> Unit = {
        Text("Server URL")
    }

    internal val serverUrlPlaceholder: @Composable () -> Unit = {
        Text("https://relay-server.example")
    }

    internal val useServerLabel: @Composable RowScope.() -> Unit = {
        Text("Use PhoneBridge Server")
    }

    internal val pairingCodeLabel: @Composable () -> Unit = {
        Text("Pairing code")
    }

    internal val pairingCodePlaceholder: @Composable () -> Unit = {
        Text("ABCD-EFGH")
    }

    internal val enableNotificationAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Enable notification access")
    }

    internal val refreshControllersLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh controllers")
    }

    internal val connectionsLabel: @Composable RowScope.() -> Unit = {
        Text("OpenClaw / Mattermost Connections")
    }

    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text("Restart connection & sync")
    }

    internal val addServerLabel: @Composable RowScope.() -> Unit = {
        Text("Add server")
    }

    internal val appPermissionsLabel: @Composable RowScope.() -> Unit = {
        Text("App permissions")
    }

    internal val notificationAccessLabel: @Composable RowScope.() -> Unit = {
        Text("Notification access")
    }

    internal val fileAccessLabel: @Composable RowScope.() -> Unit = {
        Text("File access")
    }

    internal val installAppsLabel: @Composable RowScope.() -> Unit = {
        Text("Install apps")
    }

    /**
     * All strings here are hard-coded literals rather than string resources, so they stay in
     * English whatever the device locale is.
     */
    internal val refreshPermissionStatusLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh permission status")
    }
}
