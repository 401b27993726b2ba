/*
 * Runs email.* commands through PhoneEmailClient.handle against a GreenMail server on loopback,
 * and checks both the JSON replies and what the server received. setUp installs the in-memory
 * keystore, starts the server, saves one default account pointing at the server's plain ports, and
 * delivers one message titled "Invoice 42", so search, read and action always have a target.
 * Accounts made by PhoneEmailStore.enablePhoneApp take another path: sending opens a compose
 * intent, and reading or deleting goes through notifications, both checked through Robolectric
 * shadows. tearDown disconnects any notification listener a test started before it stops the
 * server.
 */
package net.cylarex.phonebridge3

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import kotlinx.coroutines.runBlocking
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService

/** email.* commands as RelayCommandProcessor hands them to PhoneEmailClient.handle, against GreenMail. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EmailClientCommandsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var mail: GreenMail
    private lateinit var account: PhoneEmailAccount
    /**
     * Set only by the notification test; tearDown disconnects it, and the value stays null
     * elsewhere.
     */
    private var listener: NotificationReceiver? = null

    @Before
    fun setUp() {
        // Must run before PhoneEmailStore.save, which encrypts the password through the
        // "AndroidKeyStore" provider this call swaps in.
        EmailTestKeyStore.install()
        mail = startTestMailServer()
        // The ports are read from the running server, so the account can only be built after
        // startTestMailServer returns.
        account = PhoneEmailAccount(
            label = "Work mail", email = "me@mail.test", username = "me", password = "secret",
            imapHost = "127.0.0.1", imapPort = mail.imap.port, imapSecurity = "none",
            smtpHost = "127.0.0.1", smtpPort = mail.smtp.port, smtpSecurity = "none", isDefault = true,
        )
        PhoneEmailStore.save(context, account)
        // Delivers the one message every test searches for; the first address is the recipient,
        // which is the saved account.
        GreenMailUtil.sendTextEmail("me@mail.test", "friend@mail.test", "Invoice 42", "Pay by Friday", mail.smtp.serverSetup)
        // Blocks up to 5 s until one message has landed, so no test races the delivery.
        assertTrue(mail.waitForIncomingEmail(5_000, 1))
    }

    @After
    fun tearDown() {
        listener?.onListenerDisconnected()
        mail.stop()
    }

    /**
     * Wraps the suspending handle in runBlocking so tests call it synchronously; commands that
     * need no parameters get an empty object.
     */
    private fun run(type: String, params: JSONObject = JSONObject()) = runBlocking { PhoneEmailClient.handle(context, type, params) }

    /**
     * Returns the "items" array, which can hold hits from every account, IMAP and phone-app alike.
     */
    private fun search(query: String) = run("email.search", JSONObject().put("query", query)).getJSONArray("items")

    @Test
    fun accountsListsTheAccountWithoutCredentials() {
        val result = run("email.accounts")
        val listed = result.getJSONArray("accounts").getJSONObject(0)
        assertEquals(account.id, listed.getString("id"))
        assertFalse(listed.has("password"))
        assertEquals("android_keystore_encrypted_for_custom_imap_only", result.getString("credentials_location"))
    }

    @Test
    fun foldersListsInbox() {
        val folders = run("email.folders").getJSONArray("results").getJSONObject(0).getJSONArray("folders")
        assertTrue((0 until folders.length()).any { folders.getJSONObject(it).getString("name") == "INBOX" })
    }

    @Test
    fun searchFindsTheMessageAndReadMarksItSeen() {
        val found = search("Invoice").getJSONObject(0)
        assertEquals("Invoice 42", found.getString("subject"))
        assertFalse(found.getBoolean("seen"))
        // Reads by the uid the search returned; the second search then shows that reading set the
        // seen flag on the server.
        val read = run("email.read", JSONObject().put("account_id", account.id).put("uid", found.getLong("uid")))
        assertTrue(read.getString("body_text").contains("Pay by Friday"))
        assertTrue(search("Invoice").getJSONObject(0).getBoolean("seen"))
    }

    @Test
    fun actionDeleteRemovesTheMessage() {
        val uid = search("Invoice").getJSONObject(0).getLong("uid")
        run("email.action", JSONObject().put("account_id", account.id).put("action", "delete").put("uid", uid))
        // After delete the same query finds nothing, so the message is gone from the mailbox, not
        // only hidden.
        assertEquals(0, search("Invoice").length())
    }

    @Test
    fun sendWithoutAccountIdGoesOutThroughTheDefaultAccount() {
        // No account_id, so handle falls back to the account saved with isDefault = true.
        val sent = run("email.send", JSONObject().put("to", "boss@mail.test").put("subject", "Report").put("body", "Attached soon"))
        assertEquals(account.id, sent.getString("account_id"))
        // Waits for a count of 2 because the message from setUp is already the first.
        assertTrue(mail.waitForIncomingEmail(5_000, 2))
        val arrived = mail.receivedMessages.single { it.subject == "Report" }
        assertEquals("me@mail.test", arrived.from.single().toString())
    }

    @Test
    fun sendFromPhoneAppOpensItsComposeScreen() {
        val gmail = PhoneEmailStore.enablePhoneApp(context, "gmail")
        // A phone-app account does not send; it starts an activity, which shadowOf then pops as
        // nextStartedActivity.
        val result = run("email.send", JSONObject().put("account_id", gmail.id).put("to", "boss@mail.test").put("subject", "Report"))
        assertTrue(result.getBoolean("compose_opened"))
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("com.google.android.gm", intent.`package`)
        assertEquals(listOf("boss@mail.test"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun tlsSecurityRequiresStarttlsForImapAndSmtpInsteadOfLoggingInInClear() = runBlocking {
        // GreenMail's plain ports offer no STARTTLS, so the required upgrade must fail the test.
        for (tls in listOf(account.copy(imapSecurity = "tls"), account.copy(smtpSecurity = "tls"))) {
            PhoneEmailStore.save(context, tls)
            // Reads the account back from the store so testAccount sees the saved, decrypted form,
            // as production would.
            val error = runCatching { PhoneEmailClient.testAccount(context, PhoneEmailStore.get(context, tls.id)!!) }.exceptionOrNull()
            // The error is the assertion message, so a failure shows what was thrown instead of
            // only false.
            assertTrue("$error", error?.message.orEmpty().contains("STARTTLS"))
        }
    }

    @Test
    fun unknownEmailCommandIsRefused() {
        // Unknown command names throw instead of returning an error object.
        val error = assertThrows(IllegalArgumentException::class.java) { run("email.forward") }
        assertEquals("Unsupported email command: email.forward", error.message)
    }

    @Test
    fun phoneAppMailIsSearchedReadAndDeletedThroughItsNotifications() {
        // Robolectric connects the listener only if its component is listed in this secure
        // setting.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", ComponentName(context, NotificationReceiver::class.java).flattenToString())
        val service = Robolectric.setupService(NotificationReceiver::class.java).also { listener = it }
        service.onListenerConnected()
        val shadow = Shadow.extract<ShadowNotificationListenerService>(service)
        // Each notification carries a Delete action whose PendingIntent broadcasts "test.DELETE";
        // the id doubles as the request code so the two intents stay distinct.
        fun post(pkg: String, id: Int, title: String) = shadow.addActiveNotification(pkg, id,
            Notification.Builder(context, "mail").setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(title).setContentText("Invoice 42 attached")
                .addAction(Notification.Action.Builder(null, "Delete", PendingIntent.getBroadcast(context, id, Intent("test.DELETE"), PendingIntent.FLAG_IMMUTABLE)).build())
                .build())
        post("com.google.android.gm", 1, "Friend")
        // Posted from another package with the same text; the assertion below shows only the mail
        // app's notification is listed.
        post("com.example.chat", 2, "Chat")
        val gmail = PhoneEmailStore.enablePhoneApp(context, "gmail")

        // The lower-case query still matches "Invoice 42" in the notification text.
        val items = search("invoice")
        val phone = (0 until items.length()).map { items.getJSONObject(it) }.filter { it.optString("source") == "phone_app" }
        // The notification title becomes the item's subject.
        assertEquals(listOf("Friend"), phone.map { it.getString("subject") })
        assertEquals(gmail.id, phone.single().getString("account_id"))
        val uid = phone.single().getLong("uid")

        // For phone-app mail, read returns a flag in place of a body.
        assertTrue(run("email.read", JSONObject().put("account_id", gmail.id).put("uid", uid)).getBoolean("body_available_via_notification"))
        assertTrue(run("email.action", JSONObject().put("account_id", gmail.id).put("uid", uid).put("action", "delete")).getBoolean("ok"))
        // Delete fires the notification's own Delete action, seen as exactly one broadcast.
        assertEquals(listOf("test.DELETE"), shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).broadcastIntents.map { it.action })
        // A uid whose notification is gone sends the caller to the app.
        assertTrue(run("email.read", JSONObject().put("account_id", gmail.id).put("uid", uid + 1)).getBoolean("requires_app_open"))
    }
}
