/*
 * Holds shared composable lambdas that each render one fixed text label for content slots typed
 * with a RowScope receiver. Each value is built once, when the object is first used, so callers
 * hand the same lambda instance to their components on every recomposition instead of creating a
 * new one.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDevicesFragment {
    /**
     * The RowScope receiver only lets these lambdas fit row-typed content parameters; the Text
     * call uses no RowScope members, so the label ignores row alignment or weight.
     */
    internal val allFilesLabel: @Composable (RowScope.() -> Unit) = {
        Text("All files")
    }

    internal val refreshLabel: @Composable (RowScope.() -> Unit) = {
        Text("Refresh")
    }

    internal val notificationsLabel: @Composable (RowScope.() -> Unit) = {
        Text("Notifications")
    }

    internal val installAppsAccessLabel: @Composable (RowScope.() -> Unit) = {
        Text("Install apps access")
    }

    internal val appPermissionsLabel: @Composable (RowScope.() -> Unit) = {
        Text("App permissions")
    }

    internal val screenControlLabel: @Composable (RowScope.() -> Unit) = {
        Text("Screen control")
    }

    internal val addDeviceLabel: @Composable (RowScope.() -> Unit) = {
        Text("Add / pair device")
    }

    /**
     * Shows the same text as refreshLabel but is a separate value; editing one label leaves the
     * other unchanged.
     */
    internal val refreshDevicesLabel: @Composable (RowScope.() -> Unit) = {
        Text("Refresh")
    }

    internal val openDeviceLabel: @Composable (RowScope.() -> Unit) = {
        Text("Open device")
    }

    internal val receiptsLabel: @Composable (RowScope.() -> Unit) = {
        Text("Receipts")
    }
}
