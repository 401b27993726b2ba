/*
 * Posts the trimmed pairing code, with the device's manufacturer and model as its name, to the
 * server's /api/pair endpoint without authentication.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun postPairRequest(
    ctx: Context,
    base: String,
    pairCode: MutableState<String>
) = RelayHttp.post(
    ctx,
    "$base/api/pair",
    JSONObject()
        .put("pairing_code", pairCode.value.trim())
        .put("name", Build.MANUFACTURER + " " + Build.MODEL),
    auth = false
)
