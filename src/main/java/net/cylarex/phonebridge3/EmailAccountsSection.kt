/*
 * Shows a card for managing the phone's email sources: installed mail apps (Gmail, Outlook, Yahoo
 * Mail) and custom IMAP/SMTP servers. Each row can be enabled, made default, tested, opened,
 * reconnected or removed. The account list is Compose state read from PhoneEmailStore. Every store
 * change is followed by refreshAccounts, so the list on screen is rebuilt from the store rather
 * than patched in place. The custom-server form keeps its own field state, and customDraft turns
 * it into a PhoneEmailAccount. That draft is either saved directly or handed to
 * saveCustomEmailAccount together with setters that reset the form.
 */
package net.cylarex.phonebridge3

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The account list is read from PhoneEmailStore once, on first composition. After that it changes
 * only when a callback assigns a fresh list. A single busy flag is shared by every row's Test and
 * Reconnect buttons and by Test & save, so starting one of them disables all of them.
 */
@Composable
fun EmailAccountsSection(onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key, so changes made to the store from elsewhere do not appear here until
    // one of this card's callbacks calls refreshAccounts.
    var accounts by remember { mutableStateOf(PhoneEmailStore.list(context)) }
    // Set to true before each coroutine is launched. The coroutine receives a setter so it can
    // change the flag later.
    var busy by remember { mutableStateOf(false) }
    var showCustom by remember { mutableStateOf(false) }
    var label by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    // These starting values (993/ssl for IMAP, 465/ssl for SMTP) are the same as the fallbacks in
    // customDraft and the values the reset lambdas restore.
    var port by remember { mutableStateOf("993") }
    var security by remember { mutableStateOf("ssl") }
    var smtpHost by remember { mutableStateOf("") }
    var smtpPort by remember { mutableStateOf("465") }
    var smtpSecurity by remember { mutableStateOf("ssl") }

    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Text("PHONE EMAIL", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                "Gmail, Yahoo and Outlook use the mail apps already on this phone for inbox access. Gmail can also be connected once with Google OAuth for reliable background sending with the screen off. PhoneBridge never asks for your Gmail password. IMAP/SMTP is only for custom mail servers.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The lowercase ids "gmail", "outlook" and "yahoo" are passed straight to
                // addPhoneApp. They must match its when branches and PhoneEmailAccount.packageFor.
                OutlinedButton(onClick = { addPhoneApp(context, onMessage, { accounts = it }, "gmail") }) { Text("Add Gmail") }
                OutlinedButton(onClick = { addPhoneApp(context, onMessage, { accounts = it }, "outlook") }) { Text("Add Outlook") }
                OutlinedButton(onClick = { addPhoneApp(context, onMessage, { accounts = it }, "yahoo") }) { Text("Add Yahoo Mail") }
            }
            // The bulk enable and disable buttons appear only when at least one account exists.
            if (accounts.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The store is written first and then reloaded, so every row's switch reflects
                    // the stored state.
                    OutlinedButton(
                        onClick = {
                            PhoneEmailStore.setAllEnabled(context, true)
                            refreshAccounts(context) { accounts = it }
                            onMessage("All configured phone email sources enabled.")
                        }
                    ) { Text("Enable all") }
                    OutlinedButton(
                        onClick = {
                            PhoneEmailStore.setAllEnabled(context, false)
                            refreshAccounts(context) { accounts = it }
                            onMessage("All configured phone email sources disabled.")
                        }
                    ) { Text("Disable all") }
                }
            }
            accounts.forEach { account ->
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(account.label, fontWeight = FontWeight.SemiBold)
                                Text(
                                    if (account.isPhoneApp) "Phone App · ${account.appPackage}" else "Custom IMAP · ${account.email}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                            }
                            // checked comes from the reloaded list, not from the tapped value. If
                            // the store does not keep the change, the switch shows the stored
                            // state after the refresh.
                            Switch(
                                checked = account.enabled,
                                onCheckedChange = {
                                    PhoneEmailStore.setEnabled(context, account.id, it)
                                    refreshAccounts(context) { accounts = it }
                                },
                            )
                        }
                        if (account.isDefault) Text("Default sending source", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Only accounts that are not already the default get this button.
                            // After setDefault, the reload updates which row shows the default
                            // caption.
                            if (!account.isDefault) OutlinedButton(onClick = { PhoneEmailStore.setDefault(context, account.id); refreshAccounts(context) { accounts = it } }) { Text("Make default") }
                            // busy is set synchronously, before scope.launch, so a second tap in
                            // the same frame already finds the button disabled.
                            OutlinedButton(enabled = !busy, onClick = { busy = true; scope.launch { testEmailAccount(context, account, onMessage) { busy = it } } }) { Text("Test") }
                            // runCatching turns any exception from launching the app into a
                            // message. If the exception has no message, a fixed fallback text is
                            // shown.
                            if (account.isPhoneApp) OutlinedButton(onClick = { runCatching { PhoneEmailAppBridge.launch(context, account) }.onFailure { onMessage(it.message ?: "Could not open mail app") } }) { Text("Open app") }
                            // This button appears only for Gmail when it is used as a phone app;
                            // custom IMAP accounts with provider "custom" never show it.
                            if (account.provider == "gmail" && account.isPhoneApp) OutlinedButton(enabled = !busy, onClick = { busy = true; scope.launch { startGoogleAuth(onMessage, context) { busy = it } } }) { Text("Reconnect Gmail") }
                            // The message uses the label captured in the lambda, so it still names
                            // the account after it has left the store.
                            OutlinedButton(onClick = { PhoneEmailStore.remove(context, account.id); refreshAccounts(context) { accounts = it }; onMessage("${account.label} removed from PhoneBridge.") }) { Text("Remove") }
                        }
                    }
                }
            }
            // Cancel only hides the form. Typed values, including the password, stay in state and
            // reappear when the form is reopened.
            OutlinedButton(onClick = { showCustom = !showCustom }) {
                Text(if (showCustom) "Cancel custom server" else "Add custom IMAP/SMTP server")
            }
            if (showCustom) {
                Text("CUSTOM SERVER ONLY", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Use this only for a mail server you want PhoneBridge to connect to directly. Credentials are encrypted on the phone with Android Keystore.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                OutlinedTextField(value = label, onValueChange = { label = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(value = email, onValueChange = { email = it.trim(); if (username.isBlank() || username.contains("@")) username = email }, label = { Text("Email address") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(value = username, onValueChange = { username = it.trim() }, label = { Text("IMAP username") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("App password or IMAP password") }, modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(value = host, onValueChange = { host = it.trim() }, label = { Text("IMAP server") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Non-digits are dropped and the length is capped at five, so "99a3x" becomes
                    // "993". An empty field later falls back to 993 in customDraft.
                    OutlinedTextField(value = port, onValueChange = { port = it.filter(Char::isDigit).take(5) }, label = { Text("Port") }, modifier = Modifier.weight(0.42f), singleLine = true)
                    // The security field is free text, only lowercased and capped at 12
                    // characters. A blank value becomes "ssl" in customDraft.
                    OutlinedTextField(value = security, onValueChange = { security = it.lowercase().take(12) }, label = { Text("ssl/tls/none") }, modifier = Modifier.weight(0.58f), singleLine = true)
                }
                OutlinedTextField(value = smtpHost, onValueChange = { smtpHost = it.trim() }, label = { Text("SMTP server for sending") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(value = smtpPort, onValueChange = { smtpPort = it.filter(Char::isDigit).take(5) }, label = { Text("SMTP port") }, modifier = Modifier.weight(0.42f), singleLine = true)
                    OutlinedTextField(value = smtpSecurity, onValueChange = { smtpSecurity = it.lowercase().take(12) }, label = { Text("ssl/tls/none") }, modifier = Modifier.weight(0.58f), singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The button is enabled only when a server and a password are filled in and
                    // nothing else is busy. The draft is built from the current field values
                    // before busy changes.
                    OutlinedButton(
                        enabled = !busy && host.isNotBlank() && password.isNotBlank(),
                        onClick = {
                            val account = customDraft(label, email, host, username, password, port, security, smtpHost, smtpPort, smtpSecurity, accounts)
                            busy = true
                            scope.launch {
                                // The lambdas are passed in this order: password clear, list
                                // updater, nine field resets, and hiding the form. The trailing
                                // lambda is the busy setter.
                                saveCustomEmailAccount(
                                    context,
                                    account,
                                    onMessage,
                                    { password = "" },
                                    { accounts = it },
                                    { label = "" }, { email = "" }, { username = "" }, { host = "" },
                                    { port = "993" }, { security = "ssl" }, { smtpHost = "" }, { smtpPort = "465" }, { smtpSecurity = "ssl" },
                                    { showCustom = false },
                                ) { busy = it }
                            }
                        },
                    ) {
                        // This label follows the shared flag, so it also reads "Testing…" while a
                        // row's Test or Reconnect is running.
                        Text(if (busy) "Testing…" else "Test & save")
                    }
                    // This button is not gated on busy. It saves at once, clears the password,
                    // reloads the list and then resets every field and hides the form.
                    OutlinedButton(
                        enabled = host.isNotBlank() && password.isNotBlank(),
                        onClick = {
                            val account = customDraft(label, email, host, username, password, port, security, smtpHost, smtpPort, smtpSecurity, accounts)
                            PhoneEmailStore.save(context, account)
                            password = ""
                            refreshAccounts(context) { accounts = it }
                            clearCustomFields({ label = "" }, { email = "" }, { username = "" }, { password = "" }, { host = "" }, { port = "993" }, { security = "ssl" }, { smtpHost = "" }, { smtpPort = "465" }, { smtpSecurity = "ssl" }, { showCustom = false })
                            onMessage("${account.label} saved. Test it before relying on it.")
                        },
                    ) {
                        Text("Save without testing")
                    }
                }
            }
        }
    }
}

/**
 * Replaces the caller's list with a full fresh read from the store. The callers use it after each
 * store change instead of editing the list themselves.
 */
internal fun refreshAccounts(context: Context, update: (List<PhoneEmailAccount>) -> Unit) {
    update(PhoneEmailStore.list(context))
}

/**
 * Builds a temporary account only to check whether the app's package is installed. If it is
 * missing, a message specific to the app is shown and the store is not touched. Otherwise
 * enablePhoneApp returns the stored account, and that account's label goes into the confirmation
 * message.
 */
private fun addPhoneApp(context: Context, onMessage: (String) -> Unit, update: (List<PhoneEmailAccount>) -> Unit, appId: String) {
    val candidate = PhoneEmailAccount(provider = appId, mode = "phone_app", label = appId, appPackage = PhoneEmailAccount.packageFor(appId))
    if (!PhoneEmailAppBridge.installed(context, candidate)) {
        onMessage(
            when (appId) {
                "outlook" -> "Outlook is not installed on this phone."
                "gmail" -> "Gmail is not installed on this phone."
                "yahoo" -> "Yahoo Mail is not installed on this phone."
                else -> "Mail app is not installed."
            },
        )
        return
    }
    val account = PhoneEmailStore.enablePhoneApp(context, appId)
    refreshAccounts(context, update)
    onMessage("${account.label} enabled. PhoneBridge will use the phone app and its configured accounts.")
}

/**
 * Calls each reset in a fixed order and hides the form last. The caller supplies the setters, so
 * this function holds no state of its own.
 */
internal fun clearCustomFields(
    label: () -> Unit,
    email: () -> Unit,
    username: () -> Unit,
    password: () -> Unit,
    host: () -> Unit,
    port: () -> Unit,
    security: () -> Unit,
    smtpHost: () -> Unit,
    smtpPort: () -> Unit,
    smtpSecurity: () -> Unit,
    showCustom: () -> Unit,
) {
    label(); email(); username(); password(); host(); port(); security(); smtpHost(); smtpPort(); smtpSecurity(); showCustom()
}

/**
 * Maps the raw form strings to an enabled custom IMAP account. Non-numeric or empty ports fall
 * back to 993 and 465, and blank security falls back to "ssl". A blank username takes the trimmed
 * email. isDefault is true only when the current list is empty, so the first account added becomes
 * the default. Example: label "", email "", host H, port "", smtpPort "587" gives label H,
 * imapPort 993 and smtpPort 587.
 */
private fun customDraft(
    label: String,
    email: String,
    host: String,
    username: String,
    password: String,
    port: String,
    security: String,
    smtpHost: String,
    smtpPort: String,
    smtpSecurity: String,
    accounts: List<PhoneEmailAccount>,
): PhoneEmailAccount =
    PhoneEmailAccount(
        provider = "custom",
        mode = "imap",
        // Without a name, the email address and then the IMAP server serve as label.
        label = label.ifBlank { email.ifBlank { host } },
        email = email.trim(),
        username = username.trim().ifBlank { email.trim() },
        password = password,
        imapHost = host.trim(),
        imapPort = port.toIntOrNull() ?: 993,
        imapSecurity = security.trim().lowercase().ifBlank { "ssl" },
        smtpHost = smtpHost.trim(),
        smtpPort = smtpPort.toIntOrNull() ?: 465,
        smtpSecurity = smtpSecurity.trim().lowercase().ifBlank { "ssl" },
        enabled = true,
        isDefault = accounts.isEmpty(),
    )
