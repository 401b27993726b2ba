package net.cylarex.phonebridge3

import android.content.Context

/**
 * The "Auto-copy verification codes" choice of SyncRoutingActivity; off until the user opts in.
 */
object VerificationCodeHelper {
    private const val PREFS = "phonebridge_verification_codes"
    private const val AUTO_COPY = "auto_copy_enabled"

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(AUTO_COPY, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(AUTO_COPY, enabled).apply()
    }
}
