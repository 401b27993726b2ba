package net.cylarex.phonebridge3

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveCustomEmailAccount(
    ctx: Context,
    account: PhoneEmailAccount,
    onMessage: (String) -> Unit,
    password: MutableState<String>,
    accounts: MutableState<List<PhoneEmailAccount>>,
    label: MutableState<String>,
    email: MutableState<String>,
    username: MutableState<String>,
    imapHost: MutableState<String>,
    imapPort: MutableState<String>,
    imapSecurity: MutableState<String>,
    smtpHost: MutableState<String>,
    smtpPort: MutableState<String>,
    smtpSecurity: MutableState<String>,
    showCustom: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // The connection is tested before anything is stored, so a failed test saves nothing and
    // leaves the form filled in for correction.
    runCatching {
        PhoneEmailClient.testAccount(ctx, account)
    }.onSuccess {
        PhoneEmailStore.save(ctx, account)
        password.value = ""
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
    // Reached on both success and failure, so the form is never left busy.
    busy.value = false
}
