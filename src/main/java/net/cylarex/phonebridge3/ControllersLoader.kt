/*
 * Public wrapper returning the controller list stored in OpenClawUiPrefs.
 */
package net.cylarex.phonebridge3

import android.content.Context

suspend fun controllersLoader(ctx: Context): List<OpenClawUiPrefs.Controller> {
    return OpenClawUiPrefs.controllers(ctx)
}
