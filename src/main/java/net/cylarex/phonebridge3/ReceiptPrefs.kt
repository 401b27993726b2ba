/*
 * Keeps the receipt pipeline's settings in one private SharedPreferences file: whether new media
 * is watched, whether receipts are sent automatically, which of four delivery routes are on, a
 * score threshold, and a (date, id) cursor marking how far media has been scanned. Every read goes
 * straight to the preferences, so values are never cached here. Every write uses apply, which
 * updates the in-memory preferences at once and saves to disk in the background. Turning watching
 * on or off also tells ReceiptWatcher to reconcile.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.content.SharedPreferences

object ReceiptPrefs {
    /**
     * Name of the preferences file; renaming it leaves every stored setting and the cursor behind,
     * back at their defaults.
     */
    private const val PREFS = "phonebridge_receipt_pipeline_v1"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so watching is on until someone turns it off.
     */
    fun watchEnabled(context: Context): Boolean =
        prefs(context).getBoolean("watch_enabled", true)

    fun setWatchEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("watch_enabled", value).apply()
        // Runs after apply, which has already updated the in-memory preferences, so reconcile
        // reading watchEnabled sees the new value.
        ReceiptWatcher.reconcile(context)
    }

    fun autoSend(context: Context): Boolean =
        prefs(context).getBoolean("auto_send", false)

    fun setAutoSend(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("auto_send", value).apply()
    }

    fun routeServer(context: Context): Boolean =
        prefs(context).getBoolean("route_server", false)

    fun routeDesktop(context: Context): Boolean =
        prefs(context).getBoolean("route_desktop", false)

    fun routeRsync(context: Context): Boolean =
        prefs(context).getBoolean("route_rsync", false)

    fun routeWebhook(context: Context): Boolean =
        prefs(context).getBoolean("route_webhook", false)

    fun setRouteServer(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("route_server", value).apply()
    }

    fun setRouteDesktop(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("route_desktop", value).apply()
    }

    fun setRouteRsync(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("route_rsync", value).apply()
    }

    fun setRouteWebhook(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("route_webhook", value).apply()
    }

    /**
     * Stored as a Float and widened, so the 0.30f default comes back as about 0.30000001192, not
     * exactly 0.3.
     */
    fun threshold(context: Context): Double =
        prefs(context).getFloat("threshold", 0.30f).toDouble()

    /**
     * Stays false until setCursor is first called, so a zero date and id can be told apart from a
     * cursor that was never set.
     */
    fun initialized(context: Context): Boolean =
        prefs(context).getBoolean("cursor_initialized", false)

    fun cursorDate(context: Context): Long =
        prefs(context).getLong("cursor_date", 0L)

    fun cursorId(context: Context): Long =
        prefs(context).getLong("cursor_id", 0L)

    /**
     * All three keys go in one edit, so a single apply writes the flag and both cursor parts
     * together.
     */
    fun setCursor(context: Context, dateAdded: Long, id: Long) {
        prefs(context).edit()
            .putBoolean("cursor_initialized", true)
            .putLong("cursor_date", dateAdded)
            .putLong("cursor_id", id)
            .apply()
    }

    /**
     * Order is fixed: with desktop and webhook on, the result is ["desktop", "webhook"]; with none
     * on, it is an empty list.
     */
    fun selectedRoutes(context: Context): List<String> = buildList {
        if (routeServer(context)) add("server")
        if (routeDesktop(context)) add("desktop")
        if (routeRsync(context)) add("rsync")
        if (routeWebhook(context)) add("webhook")
    }
}
