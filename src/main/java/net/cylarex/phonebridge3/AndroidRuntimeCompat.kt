package net.cylarex.phonebridge3

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

object AndroidRuntimeCompat {
    /**
     * From API 31 a start from the background can be refused with an exception; the caller gets
     * false and falls back (a scheduled wake) instead of crashing.
     */
    fun startForegroundServiceSafely(context: Context, intent: Intent): Boolean =
        runCatching { ContextCompat.startForegroundService(context, intent) }.isSuccess

    /**
     * ACCESS_LOCAL_NETWORK is a runtime permission from API 37 on; below that it does not exist.
     */
    fun requiresLocalNetworkPermission(): Boolean = Build.VERSION.SDK_INT >= 37
}
