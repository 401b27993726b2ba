/*
 * Saves a custom IMAP/SMTP account only after a connection test on it succeeds, then refreshes the
 * account list, resets the form through the field callbacks and reports the outcome through
 * onMessage. The busy flag is cleared at the end whatever the result.
 */
package net.cylarex.phonebridge3

import android.content.Context

internal suspend fun saveCustomEmailAccount(
    ctx: Context,
    account: PhoneEmailAccount,
    onMessage: (String) -> Unit,
    password: () -> Unit,
    accounts: (List<PhoneEmailAccount>) -> Unit,
    label: () -> Unit,
    email: () -> Unit,
    username: () -> Unit,
    imapHost: () -> Unit,
    imapPort: () -> Unit,
    imapSecurity: () -> Unit,
    smtpHost: () -> Unit,
    smtpPort: () -> Unit,
    smtpSecurity: () -> Unit,
    showCustom: () -> Unit,
    busy: (Boolean) -> Unit
) {
    // Any exception from the test goes to onFailure, so a failed test never stores the account.
    runCatching {
        PhoneEmailClient.testAccount(ctx, account)
    }.onSuccess {
        PhoneEmailStore.save(ctx, account)
        password()
        refreshAccounts(ctx, accounts)
        clearCustomFields(
            label,
            email,
            username,
            password,
            imapHost,
            imapPort,
            imapSecurity,
            smtpHost,
            smtpPort,
            smtpSecurity,
            showCustom
        )
        onMessage("${account.label} custom IMAP/SMTP server saved.")
    }.onFailure { error ->
        onMessage(error.message ?: "Custom email connection failed")
    }
    // This is reached after either branch because runCatching absorbs the failure.
    busy(false)
}
