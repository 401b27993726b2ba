package org.alvevex.kdeconnect.helpers

import android.content.Context
import java.util.UUID

object DeviceHelper {
    private const val PREFS = "phonebridge_device"
    private const val KEY_DEVICE_ID = "device_id"

    /** This phone's own id: made once and stored, so it stays the same across starts. */
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
