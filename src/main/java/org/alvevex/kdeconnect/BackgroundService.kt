package org.alvevex.kdeconnect

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * A stand-in: the LAN backend for local KDE / Zorin devices (discovery, links to desktops) is not
 * part of this app, so this service keeps nothing up; it lets the local-transport code run.
 * TransportPrefs.reconcileLocalTransport starts it while it wants the local transport (local on and
 * an Always capability or an open LAN wake) and also stops it.
 */
class BackgroundService : Service() {
    // Sticky: after the system kills it, the app start reconciles again and stops it if unwanted.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmStatic
        fun Start(context: Context) {
            context.startService(Intent(context, BackgroundService::class.java))
        }

        /** A wake needs the service up even where reconcile had stopped it; a running one gets a fresh start command. */
        @JvmStatic
        fun ForceRefreshConnections(context: Context) = Start(context)
    }
}
