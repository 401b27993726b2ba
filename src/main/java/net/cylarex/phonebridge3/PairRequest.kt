/*
 * Posts the trimmed pairing code and the device's manufacturer and model name to the server's
 * /api/pair endpoint and returns the JSON reply.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun pairRequest(
    ctx: Context,
    normalizedServer: String,
    pairCode: MutableState<String>
): JSONObject {
    val body = JSONObject()
        .put("pairing_code", pairCode.value.trim())
        .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
    return RelayHttp.post(ctx, "$normalizedServer/api/pair", body, false)
}
