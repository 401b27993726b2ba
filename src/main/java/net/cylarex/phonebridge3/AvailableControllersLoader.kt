/*
 * Private wrapper returning the saved controller list from OpenClawUiPrefs.
 */
package net.cylarex.phonebridge3

import android.content.Context

private suspend fun availableControllersLoader(ctx: Context): List<OpenClawUiPrefs.Controller> {
    return OpenClawUiPrefs.controllers(ctx)
}
