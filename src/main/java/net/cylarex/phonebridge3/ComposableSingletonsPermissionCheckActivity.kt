/*
 * Holds the permission-check screen's fixed button labels as shared composable lambda objects, so
 * each label is created once and reused instead of being rebuilt on every composition. Each field
 * wraps a single Text call in composableLambdaInstance with a fixed key and tracked = false. It
 * then casts the result to Function3<RowScope, Composer, Int, Unit>, which is the form a
 * Row-scoped composable content slot such as button content takes at runtime. The fields are set
 * up when the object is first accessed and never change after that.
 */
package net.cylarex.phonebridge3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Button labels shared by the permission check screen, kept as singleton composable lambdas.
@Suppress("UNCHECKED_CAST", "ClassName", "ObjectPropertyName")
object ComposableSingletonsPermissionCheckActivity {

    /**
     * tracked = false fits these lambdas because they capture no state, so nothing could ever make
     * them re-run. The cast is unchecked, and the UNCHECKED_CAST suppression on the object covers
     * it.
     */
    internal val openAppPermissionSettingsLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -651971177,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Open app permission settings")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val notificationsLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2053962405,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Notifications")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val filesLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 772757646,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Files")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val installAppsLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 301293902,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Install apps")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val screenControlLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1719134455,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Screen control")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The text names both a recheck and a server sync, but the lambda only draws the words.
     * Whatever button hosts this label has to carry out both actions.
     */
    internal val checkAgainLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1481020317,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text("Check again + sync server")
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
