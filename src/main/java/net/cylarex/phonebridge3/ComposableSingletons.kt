package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas (button labels, field labels and placeholders) used by the relay screen.
 */
object ComposableSingletonsRelayFragment {
    /**
     * Each lambda is a val on an object, so it is built once and the same instance is passed on
     * every recomposition. The RowScope receiver means it only fits Row-scoped slots, such as
     * Button content.
     */
    internal val `lambda$469478732`: @Composable RowScope.() -> Unit = {
        Text("Use")
    }

    internal val `lambda$271586055`: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    /**
     * Lambdas without a receiver fit any plain composable slot, such as a text field label or
     * placeholder.
     */
    internal val `lambda$_1073901691`: @Composable () -> Unit = {
        Text("Server name (optional)")
    }

    internal val `lambda$_1305164410`: @Composable () -> Unit = {
        Text("Home server")
    }

    internal val `lambda$2049654382`: @Composable () -> Unit = {
        Text("Server URL")
    }

    /**
     * This and the pairing-code lambda only render fixed sample text and carry no value that could
     * be read back as input.
     */
    internal val `lambda$_1150486481`: @Composable () -> Unit = {
        Text("https://relay-server.example")
    }

    internal val `lambda$1828731337`: @Composable RowScope.() -> Unit = {
        Text("Use PhoneBridge Server")
    }

    internal val `lambda$_579439219`: @Composable () -> Unit = {
        Text("Pairing code")
    }

    internal val `lambda$515387214`: @Composable () -> Unit = {
        Text("ABCD-EFGH")
    }

    internal val `lambda$_572158831`: @Composable RowScope.() -> Unit = {
        Text("Enable notification access")
    }

    internal val `lambda$_199435508`: @Composable RowScope.() -> Unit = {
        Text("Refresh controllers")
    }

    internal val `lambda$_1269088267`: @Composable RowScope.() -> Unit = {
        Text("OpenClaw / Mattermost Connections")
    }

    internal val `lambda$110593489`: @Composable RowScope.() -> Unit = {
        Text("Restart connection & sync")
    }

    internal val `lambda$1731925178`: @Composable RowScope.() -> Unit = {
        Text("Add server")
    }

    internal val `lambda$_1021923222`: @Composable RowScope.() -> Unit = {
        Text("App permissions")
    }

    internal val `lambda$_2094798303`: @Composable RowScope.() -> Unit = {
        Text("Notification access")
    }

    internal val `lambda$984340833`: @Composable RowScope.() -> Unit = {
        Text("File access")
    }

    internal val `lambda$743539032`: @Composable RowScope.() -> Unit = {
        Text("Install apps")
    }

    internal val `lambda$_486291834`: @Composable RowScope.() -> Unit = {
        Text("Refresh permission status")
    }
}
