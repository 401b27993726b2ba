/*
 * Opens MainActivity at its servers or settings section, or one of the sync and permission
 * activities, and works them through Compose semantics. It runs against a local
 * PhoneBridgeServerStub, plus an OpenClawGatewayStub for the node test. Each test then checks what
 * RelayPrefs, TransportPrefs, shared preferences or the server recorded, and which services and
 * activities Robolectric saw started. Launched scenarios are collected, and tearDown closes them
 * before the server stops. The last test calls RelayPrefs directly to pin how server profiles are
 * keyed, replaced, selected and removed.
 */
package net.cylarex.phonebridge3

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.alvevex.kdeconnect.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import stubs.OpenClawGatewayStub
import stubs.PhoneBridgeServerStub
import java.io.File

/** The servers and settings sections as MainActivity opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ServersSettingsScreensTest {
    /**
     * An empty compose rule, because each test launches its own activity through ActivityScenario
     * and the rule works with whatever activity is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started as a field, so each test instance gets its own server at its own url.
     */
    private val server = PhoneBridgeServerStub().start()
    /**
     * Every launched scenario, all closed in tearDown.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    init {
        // Test WorkManager is initialised before any screen is opened.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // All-files access is read from external storage, which needs a directory here.
        ShadowEnvironment.addExternalDir("external")
    }

    @After
    fun tearDown() {
        // Scenarios close first, then the server stops.
        scenarios.forEach { it.close() }
        server.stop()
    }

    private fun open(section: String) {
        // The extra tells MainActivity which section to show.
        scenarios += ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("phonebridge_open_section", section))
    }

    private fun <A : android.app.Activity> launch(type: Class<A>) {
        scenarios += ActivityScenario.launch(type)
    }

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    /**
     * index picks among buttons that share a label, such as the Remove on each server row.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    /**
     * Waits up to fifteen seconds. Pass substring for messages that carry more text after the
     * expected part.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Drains Robolectric's queue of started services, so each call returns only the starts since
     * the previous call.
     */
    private fun startedServices(): List<String> =
        generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.component?.className }.toList()

    /** Pairs without the screen, where pairing is not the job under test. */
    private fun pairDirectly(stub: PhoneBridgeServerStub = server, name: String = "Home"): RelayPrefs.ServerProfile {
        val id = stub.pairDevice()
        // Also enables the server transport, which pairing through the screen is expected to do as
        // well.
        return RelayPrefs.savePair(app, stub.url, id, stub.token(id), name).also { TransportPrefs.setServerEnabled(app, true) }
    }

    @Test
    fun pairingRefusesBadUrlAndWrongCodeThenSavesSelectsAndStarts() {
        open("servers")
        // Both the URL and the code are wrong. The URL message is expected, so the URL is checked
        // first.
        type("Server URL", "ftp://127.0.0.1")
        type("Pairing code", "WRONG")
        click("Pair server")
        await("Server URL must start with https:// or http://")

        // A trailing slash is accepted. The stored base drops it, as the last test pins.
        type("Server URL", server.url + "/")
        click("Pair server")
        await("Invalid or expired pairing code", substring = true)
        // A refused code must save no profile.
        assertTrue(RelayPrefs.profiles(app).isEmpty())

        // Discards the services started so far, so the later check sees only what pairing started.
        startedServices()
        type("Server name (optional)", "Home")
        type("Pairing code", server.issuePairingCode())
        click("Pair server")
        await("Server added and selected.")
        // The new pairing becomes active with the typed name and the one device the server paired.
        val active = RelayPrefs.activeProfile(app)!!
        assertEquals(server.url, active.base)
        assertEquals("Home", active.name)
        assertEquals(server.deviceIds(), listOf(active.deviceId))
        assertTrue(TransportPrefs.serverEnabled(app))
        // Pairing must start RelayService.
        assertTrue(RelayService::class.java.name in startedServices())
        // The active server's row is marked with a check.
        compose.onNodeWithText("✓ Home").assertExists()
    }

    @Test
    fun secondServerUseSwitchesAndRemoveDropsOnlyThatOne() {
        val other = PhoneBridgeServerStub().start()
        try {
            val first = pairDirectly()
            open("settings")
            click("Add server")
            type("Server name (optional)", "Office")
            type("Server URL", other.url)
            type("Pairing code", other.issuePairingCode())
            // Adding a server from settings must keep Home's pairing, as the message states.
            click("Use PhoneBridge Server")
            await("Server added and selected. Existing server pairings were preserved.")
            val second = RelayPrefs.activeProfile(app)!!
            assertEquals(other.url, second.base)
            assertNotEquals(first.id, second.id)

            // Clicking Use must make Home active again.
            click("Use")
            await("✓ Home")
            assertEquals(first.id, RelayPrefs.activeProfile(app)!!.id)

            // The second Remove belongs to the Office row, the profile added second.
            click("Remove", index = 1)
            // Removal is awaited by polling the stored profiles.
            compose.waitUntil(5_000) { RelayPrefs.profiles(app).size == 1 }
            assertEquals(listOf(first.id), RelayPrefs.profiles(app).map { it.id })
            // Home stays active after Office is removed.
            assertEquals(first.id, RelayPrefs.activeProfile(app)!!.id)
        } finally {
            other.stop()
        }
    }

    @Test
    fun pairingFromSettingsTurnsTheConnectionsCardToPaired() {
        open("settings")
        // Before pairing, the connections card reads Not paired.
        await("Not paired")
        type("Server URL", server.url)
        type("Pairing code", server.issuePairingCode())
        click("Use PhoneBridge Server")
        await("Server added and selected.", substring = true)
        // After pairing, the card shows battery-mode text instead and update checks become
        // enabled.
        await("Battery mode", substring = true)
        compose.onAllNodesWithText("Not paired").assertCountEquals(0)
        compose.onNodeWithText("Check for updates").performScrollTo().assertIsEnabled()
    }

    @Test
    fun removingTheActiveServerDuringASessionLeavesItRemoved() {
        val home = pairDirectly()
        // A RelayService session is started with startId 1 before the removal.
        val session = Robolectric.buildService(RelayService::class.java, Intent(app, RelayService::class.java)).create().startCommand(0, 1)
        open("servers")
        click("Remove")
        await("Home removed.")
        // The session's thread read the pairing before the removal and mirrors it into the legacy keys once more.
        app.getSharedPreferences("phonebridge03", 0).edit().putString("relay", home.base).putString("device_id", home.deviceId)
            .putString("device_token", home.token).commit()
        // The rewritten legacy keys must not bring the profile back or count as paired.
        assertTrue(RelayPrefs.profiles(app).isEmpty())
        assertFalse(RelayPrefs.paired(app))
        session.destroy()
    }

    @Test
    fun aGatewayRowFollowsTheNodeUntilConnectedAndOnlyEnabledOnesOfferRetry() {
        val gateway = OpenClawGatewayStub().start()
        try {
            // One saved node profile named Lab that points at the gateway.
            OpenClawNodePrefs.save(app, name = "Lab", url = gateway.url, gatewayToken = "", password = "")
            open("servers")
            // The saved node offers Retry Node exactly once.
            compose.onAllNodesWithText("Retry Node").assertCountEquals(1)
            val node = Robolectric.buildService(OpenClawNodeService::class.java, Intent(app, OpenClawNodeService::class.java)).create().startCommand(0, 1)
            // The gateway receives the node's pairing request, and until approval the row shows
            // pairing_required.
            val request = checkNotNull(gateway.awaitPairingRequest())
            await("pairing_required", substring = true)
            gateway.approve(request)
            click("Retry Node")
            // Retry Node only records a start of OpenClawNodeService. This takes the last such
            // intent and delivers it to the running service as startId 2.
            node.withIntent(generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == OpenClawNodeService::class.java.name }).startCommand(0, 2)
            // After approval the row reports the node connected.
            await("connected · Native OpenClaw node connected", substring = true)
            node.destroy()
        } finally {
            gateway.stop()
        }
    }

    @Test
    fun refreshControllersListsThemAndDesktopBridgeShowsTheIssuedCode() {
        val phone = pairDirectly()
        // A controller that offers openclaw.nodes, whose node list the lambda supplies.
        server.registerController("desk-1", "Desk controller", listOf("openclaw.nodes")) {
            JSONObject().put("nodes", JSONArray().put(JSONObject().put("displayName", "Pixel node")))
        }
        open("servers")
        // Refresh lists the controller, and Load Nodes then shows the node it returned.
        click("Refresh controllers")
        await("Desk controller")
        click("Load Nodes")
        await("Pixel node")

        click("DesktopBridge pairing code")
        await("DesktopBridge pairing code ready.")
        // Finds the only text node that is exactly eight uppercase letters or digits, which is the
        // issued code.
        val code = compose.onAllNodes(SemanticsMatcher("an 8-character code") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.matches(Regex("[A-Z0-9]{8}")) }
        }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        // The code pairs a desktop as a sync client of this phone: the server issued it.
        RelayHttp.post(app, "${server.url}/api/pair", JSONObject().put("pairing_code", code).put("name", "Laptop"), auth = false)
        // Using the code adds a sync client with the given label under the phone's device.
        assertEquals("Laptop", server.syncClients(phone.deviceId).single().getString("label"))
    }

    @Test
    fun checkForUpdatesInstallsAVerifiedUpdateAndRefusesAWrongHash() {
        pairDirectly()
        // The manifest's versionCode, 103: an offer of the same is no update, 104 is.
        val installed = 103L
        // 4096 bytes of content to download and hash.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // Installs stay allowed until the last step.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        open("settings")

        // An offer at the installed version counts as no update.
        server.offerUpdate(apk, installed, "same")
        click("Check for updates")
        await("PhoneBridge is up to date", substring = true)

        server.offerUpdate(apk, installed + 1, "9.9", sha256 = "0".repeat(64))
        click("Check for updates")
        // The offered hash does not match the file, so the update stops at verification.
        await("Update SHA-256 mismatch")
        assertEquals("", RelayPrefs.pendingUpdatePath(app))

        // The same version again without the wrong hash must pass verification and open the
        // installer.
        server.offerUpdate(apk, installed + 1, "9.9")
        click("Check for updates")
        await("Update 9.9 downloaded and verified. Android installer opened.")
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The installer gets a content uri from the app's file provider.
        assertEquals("${app.packageName}.fileprovider", installer.data!!.authority)
        // The download is kept in the cache under its version number, byte for byte the offered
        // APK.
        assertTrue(File(app.cacheDir, "phonebridge-updates/phonebridge-${installed + 1}.apk").readBytes().contentEquals(apk.readBytes()))

        // Without install permission the settings page opens, and the message says so.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        click("Check for updates")
        await("Allow PhoneBridge to install apps", substring = true)
        // The unknown-sources settings page is started instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun syncRoutingSwitchesStoreTheirKeysAndSyncDevicesChangesTheClient() {
        val phone = pairDirectly()
        // The server holds one desktop client for the phone, which SyncDevicesActivity shows
        // later.
        server.addSyncClient(phone.deviceId, JSONObject().put("id", "laptop").put("label", "Work laptop").put("kind", "desktop"))
        launch(SyncRoutingActivity::class.java)
        val prefs = app.getSharedPreferences("phonebridge_sync_capabilities", 0)
        // Every toggleable node, in screen order.
        val switches = compose.onAllNodes(isToggleable())
        // Auto-copy first, then the route table (sms: server, LAN first), then the Always table.
        switches[0].performScrollTo().performClick()
        assertTrue(VerificationCodeHelper.enabled(app))
        // Skips the auto-copy switch, one server switch per capability and one LAN switch per
        // LAN-capable capability, landing on the first Always switch, sms. With 6 capabilities of
        // which 4 support LAN, the index would be 11.
        switches[1 + SyncCapabilityPrefs.capabilities.size + SyncCapabilityPrefs.capabilities.count { it.supportsLan }].performScrollTo().performClick()
        assertTrue(prefs.getBoolean("server_always_sms", false))
        // The next two are the sms server and LAN switches. Their reads default to true, so these
        // asserts pass only if false was stored.
        switches[1].performScrollTo().performClick()
        switches[2].performScrollTo().performClick()
        assertFalse(prefs.getBoolean("server_sms", true))
        assertFalse(prefs.getBoolean("lan_sms", true))

        click("Connected desktops & browsers")
        assertEquals(SyncDevicesActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Closes the routing screen, the only scenario so far, and opens the devices screen
        // directly. Robolectric only records the started activity and does not launch it.
        scenarios.removeAt(0).close()
        launch(SyncDevicesActivity::class.java)
        await("Work laptop")
        // The first switch is expected to turn off the laptop's phone-to-client clipboard on the
        // server.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.waitUntil(10_000) {
            server.syncClients(phone.deviceId).single().optJSONObject("sync")?.optBoolean("phone_to_client_clipboard", true) == false
        }
    }

    @Test
    fun permissionCheckListsGrantedAndMissingAndPushesAFreshStatus() {
        val phone = pairDirectly()
        // Only READ_SMS is granted, so the check shows both states.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        launch(PermissionCheckActivity::class.java)
        compose.onAllNodesWithText("✓ Granted")[0].assertExists()
        compose.onAllNodesWithText("Missing")[0].assertExists()
        // Opening the check pushes a status to the server, and the last push carries the
        // permission map.
        compose.waitUntil(15_000) { server.syncs(phone.deviceId).isNotEmpty() }
        val permissions = server.syncs(phone.deviceId).last().getJSONObject("status").getJSONObject("permissions")
        assertTrue(permissions.getBoolean("read_sms"))
        assertFalse(permissions.getBoolean("send_sms"))
    }

    @Test
    fun profilesAreKeyedByTheirBaseWithoutTrailingSlash() {
        // Spaces and a trailing slash are trimmed from the base.
        val first = RelayPrefs.savePair(app, " http://127.0.0.1:8001/ ", "d1", "t1")
        val second = RelayPrefs.savePair(app, "http://127.0.0.1:8002", "d2", "t2")
        assertEquals("http://127.0.0.1:8001", first.base)
        assertTrue(first.id.isNotBlank())
        assertNotEquals(first.id, second.id)
        // Pairing the same server again replaces its profile instead of adding one.
        assertEquals(first.id, RelayPrefs.savePair(app, "http://127.0.0.1:8001/", "d3", "t3").id)
        // Still two profiles after the repeat pairing.
        assertEquals(2, RelayPrefs.profiles(app).size)

        // The update-server override is stored without the slash and resolves to the second
        // profile.
        RelayPrefs.setUpdateServer(app, "http://127.0.0.1:8002/")
        assertEquals("http://127.0.0.1:8002", RelayPrefs.updateServerOverride(app))
        assertEquals(second.id, RelayPrefs.updateProfile(app)?.id)
        // Selecting and then removing the second profile leaves only the first.
        assertTrue(RelayPrefs.selectServer(app, second.id))
        assertTrue(RelayPrefs.removeServer(app, second.id))
        assertEquals(listOf(first.id), RelayPrefs.profiles(app).map { it.id })
        // The legacy device id follows the remaining profile's latest pairing, d3.
        assertEquals("d3", RelayPrefs.deviceId(app))
    }
}
