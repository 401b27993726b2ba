/*
 * Robolectric UI tests for the phone email part of the settings screen. Each test launches
 * MainActivity straight into the settings section, drives Compose nodes by their visible text,
 * waits for the status message, then checks what PhoneEmailStore holds. The tests cover a custom
 * server checked against a local mail server, saving without a check, mail-app accounts, and
 * authorization links from a stub server.
 */
package net.cylarex.phonebridge3

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.alvevex.kdeconnect.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import stubs.PhoneBridgeServerStub

/** The phone email section of the settings screen, driven through its buttons and fields. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EmailAccountsSectionTest {
    /**
     * Empty because ActivityScenario launches the activity in showSettings; the rule still finds
     * that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val context: Context = app
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        EmailTestKeyStore.install()
        // Sets up WorkManager for tests, so settings code that uses it does not fail for lack of
        // initialization.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The settings screen reads all-files access from external storage, which needs a directory here.
        ShadowEnvironment.addExternalDir("external")
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun showSettings() {
        // The extra name matches MainActivity's EXTRA_SECTION, so the activity opens the requested
        // section instead of the home screen.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("phonebridge_open_section", "settings"))
    }

    /**
     * The same text can match several nodes, so index picks one in tree order; scrolling first
     * brings it into view before it is clicked or typed into.
     */
    private fun node(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo()

    private fun click(text: String, index: Int = 0) {
        node(text, index).performClick()
    }

    /** The section's messages show at the foot of the settings screen. */
    private fun awaitMessage(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fills the form for a plaintext local server: ports come from the caller and security is none
     * for both protocols. Replaced fields drop any text already in them.
     */
    private fun fillCustomServer(imapPort: Int, smtpPort: Int, password: String) {
        click("Add custom IMAP/SMTP server")
        node("Name").performTextInput("Work mail")
        node("Email address").performTextInput("me@mail.test")
        node("IMAP username").performTextReplacement("me")
        node("App password or IMAP password").performTextInput(password)
        node("IMAP server").performTextInput("127.0.0.1")
        node("Port").performTextReplacement("$imapPort")
        // The IMAP and SMTP security fields share this label; index 0 is the IMAP one, which comes
        // first.
        node("ssl/tls/none", 0).performTextReplacement("none")
        node("SMTP server for sending").performTextInput("127.0.0.1")
        node("SMTP port").performTextReplacement("$smtpPort")
        node("ssl/tls/none", 1).performTextReplacement("none")
    }

    @Test
    fun testAndSaveStoresOnlyAnAccountTheServerAccepts() {
        val mail = startTestMailServer()
        try {
            showSettings()
            fillCustomServer(mail.imap.port, mail.smtp.port, "wrong")
            click("Test & save")
            awaitMessage("Invalid login/password")
            // A login the server rejects leaves nothing stored.
            assertTrue(PhoneEmailStore.list(context).isEmpty())

            node("App password or IMAP password").performTextReplacement("secret")
            click("Test & save")
            awaitMessage("Work mail custom IMAP/SMTP server saved.")
            // Finding the node is the check: performScrollTo fails when no node has this text, so
            // the saved account must be listed.
            node("Custom IMAP · me@mail.test")
            assertEquals("secret", PhoneEmailStore.list(context).single().password)
            // Read raw to show that the preferences file does not hold the plain password that
            // list returns.
            val stored = context.getSharedPreferences("phone_email_accounts_v1", Context.MODE_PRIVATE).all.toString()
            assertFalse(stored, stored.contains("secret"))
        } finally {
            mail.stop()
        }
    }

    @Test
    fun saveWithoutTestingNeedsHostAndPassword() {
        showSettings()
        click("Add custom IMAP/SMTP server")
        // Test & save is checked after each field, showing that a host alone is not enough and the
        // password turns it on.
        node("Save without testing").assertIsNotEnabled()
        node("IMAP server").performTextInput("imap.mail.test")
        node("Test & save").assertIsNotEnabled()
        node("App password or IMAP password").performTextInput("secret")
        node("Test & save").assertIsEnabled()
        click("Save without testing")
        awaitMessage("imap.mail.test saved. Test it before relying on it.")
        assertEquals("imap.mail.test", PhoneEmailStore.list(context).single().imapHost)
    }

    // Wide enough for the Gmail card's row of five buttons, which does not wrap.
    @Test
    @Config(qualifiers = "w900dp")
    fun phoneAppAccountsAddDefaultDisableTestAndRemove() {
        showSettings()
        click("Add Gmail")
        // Before the app is installed, adding it is refused and nothing is stored.
        awaitMessage("Gmail is not installed on this phone.")
        assertTrue(PhoneEmailStore.list(context).isEmpty())

        // Robolectric's package manager then reports both mail apps as installed, so the adds go
        // through.
        listOf("com.google.android.gm", "com.microsoft.office.outlook").forEach { pkg ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        click("Add Gmail")
        click("Add Outlook")
        awaitMessage("Outlook enabled.")
        click("Make default")
        assertEquals("outlook", PhoneEmailStore.default(context)?.provider)

        click("Disable all")
        awaitMessage("All configured phone email sources disabled.")
        assertTrue(PhoneEmailStore.enabled(context).isEmpty())
        // Adding an app again re-enables its entry instead of adding a second one.
        click("Add Gmail")
        awaitMessage("Gmail enabled.")
        assertEquals(listOf("gmail"), PhoneEmailStore.enabled(context).map { it.provider })
        // Still two entries: disabling kept them, and adding Gmail again re-enabled its old entry
        // instead of appending one.
        assertEquals(2, PhoneEmailStore.list(context).size)

        // The Gmail card is the one offering Reconnect Gmail.
        fun gmailCard(button: String) = compose.onNode(hasText(button) and hasAnySibling(hasText("Reconnect Gmail"))).performScrollTo().performClick()
        // Test and Remove appear on more than one card, so the sibling match on Reconnect Gmail
        // picks the Gmail card.
        gmailCard("Test")
        awaitMessage("Gmail phone app ready")
        gmailCard("Remove")
        awaitMessage("Gmail removed from PhoneBridge.")
        assertEquals(listOf("outlook"), PhoneEmailStore.list(context).map { it.provider })
    }

    @Test
    fun reconnectGmailOpensOnlyGoogleAuthorization() {
        val server = PhoneBridgeServerStub().start()
        try {
            // Pairing against the stub and saving the pair gives the screen a server to ask for
            // the authorization link.
            val deviceId = server.pairDevice()
            RelayPrefs.savePair(context, server.url, deviceId, server.token(deviceId))
            PhoneEmailStore.enablePhoneApp(context, "gmail")
            showSettings()
            click("Reconnect Gmail")
            awaitMessage("Google authorization opened.")
            // nextStartedActivity removes the start it returns, so the null check below sees only
            // starts made after this one.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertTrue(opened.dataString!!.startsWith("https://accounts.google.com/"))

            // A link from a different host counts as no link: an error message and no started
            // activity.
            server.setGoogleAuthUrl("https://accounts.example/authorize")
            click("Reconnect Gmail")
            awaitMessage("PhoneBridge server did not return a Google authorization link.")
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            server.stop()
        }
    }
}
