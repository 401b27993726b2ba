/*
 * Runs a connection test on an account and turns the result into a one-line status message. The
 * busy flag is cleared afterwards, whether the test passed or threw.
 */
package net.cylarex.phonebridge3

import android.content.Context

internal suspend fun testEmailAccount(
    ctx: Context,
    account: PhoneEmailAccount,
    onMessage: (String) -> Unit,
    busy: (Boolean) -> Unit
) {
    runCatching {
        PhoneEmailClient.testAccount(ctx, account)
    }.onSuccess { data ->
        onMessage(
            if (account.isPhoneApp) {
                // Missing keys count as false, so an empty result reads as not installed.
                if (data.optBoolean("installed", false)) {
                    "${account.label} phone app ready" +
                        if (data.optBoolean("notification_access", false)) {
                            " · notification access ready."
                        } else {
                            " · enable notification access to surface mail."
                        }
                } else {
                    "${account.label} is not installed."
                }
            } else {
                "${account.label} IMAP/SMTP test passed."
            }
        )
    }.onFailure { error ->
        onMessage(error.message ?: "Email test failed")
    }
    // This is reached in both cases because runCatching absorbs the exception.
    busy(false)
}
