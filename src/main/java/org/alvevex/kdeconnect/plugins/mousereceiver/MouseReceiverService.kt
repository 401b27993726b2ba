package org.alvevex.kdeconnect.plugins.mousereceiver

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** The accessibility service for remote screen control; `instance` is set only while the system has it connected. */
class MouseReceiverService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        @Volatile
        @JvmStatic
        var instance: MouseReceiverService? = null
            private set
    }
}
