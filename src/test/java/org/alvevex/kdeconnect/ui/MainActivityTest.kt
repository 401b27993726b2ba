/*
 * Robolectric tests on SDK 35 that drive MainActivity's Compose UI through an empty compose rule,
 * which attaches to whatever activity a test starts. launch() starts activities through
 * ActivityScenario and records them for closing. The test that must deliver new intents uses a
 * Robolectric controller instead. Navigation is checked without running the target: opened() takes
 * the next intent the app started and reduces it to a section name or an activity class name. Menu
 * labels come from the shared menu map.
 */
package org.alvevex.kdeconnect.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import net.cylarex.phonebridge3.DevicesFragment
import net.cylarex.phonebridge3.LanWakeController
import net.cylarex.phonebridge3.OpenClawChatFragment
import net.cylarex.phonebridge3.OpenClawIntegrationActivity
import net.cylarex.phonebridge3.R
import net.cylarex.phonebridge3.ReceiptOcrActivity
import net.cylarex.phonebridge3.RelayFragment
import net.cylarex.phonebridge3.ServersFragment
import net.cylarex.phonebridge3.TransportPrefs
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.helpers.DeviceHelper
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

/** MainActivity as the launcher: home screen, top menu, sections, and the devices section. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityTest {
    /**
     * Sets no content itself. It finds the Compose hierarchy of the activity under test, so it
     * works with both ActivityScenario and the Robolectric controller.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each scenario started by launch() is closed in tearDown.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    /**
     * Keys are values of the phonebridge_open_section extra and values are the menu labels.
     * "receipts" is the one key that starts an activity rather than a section, as the first test
     * shows.
     */
    private val menu = mapOf("chat" to "Chat + Agents", "receipts" to "Receipts", "servers" to "Servers", "devices" to "Devices", "settings" to "Settings")

    @Before
    fun setUp() {
        // The devices section reads all-files access, which needs an external storage dir here.
        ShadowEnvironment.addExternalDir("external")
    }

    @After
    fun tearDown() = scenarios.forEach { it.close() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenarios += ActivityScenario.launch<MainActivity>(intent)
    }

    /**
     * index chooses among nodes that share the same text. Scrolling first lets nodes outside the
     * visible area still be clicked.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** Where a click navigated: the section a MainActivity intent asks for, or the activity started. */
    private fun opened(): String {
        // nextStartedActivity returns the oldest started intent not yet read, so successive calls
        // match successive clicks. If nothing was started it gives null, and the next line then
        // fails the test.
        val intent = shadowOf(app).nextStartedActivity
        // For a MainActivity intent the section extra is returned (e.g. "servers"), for any other
        // activity its class name. A MainActivity intent without the extra fails on !!.
        return if (intent.component?.className == MainActivity::class.java.name) intent.getStringExtra("phonebridge_open_section")!! else intent.component!!.className
    }

    @Test
    fun homeShowsCardButtonsAndMenuAndEachOpensItsTarget() {
        launch()
        compose.onNodeWithText("One bridge. Everything connected.").assertExists()
        // On the home screen no menu entry is current.
        menu.values.forEach { compose.onNodeWithText(it).assertIsEnabled() }
        // No node contains "✓" anywhere, so no entry carries the current-section mark checked in
        // the next test.
        assertTrue(compose.onAllNodesWithText("✓", substring = true).fetchSemanticsNodes().isEmpty())

        val home = mapOf(
            "Server & sync" to "servers",
            "Local devices" to "devices",
            "OpenClaw / Mattermost connections" to OpenClawIntegrationActivity::class.java.name,
            "Receipt inbox" to ReceiptOcrActivity::class.java.name,
        )
        // The label is the assertion message, so a failure names the card that navigated wrongly.
        home.forEach { (label, target) -> click(label); assertEquals(label, target, opened()) }
        menu.forEach { (section, label) ->
            click(label)
            // The "Receipts" menu entry starts ReceiptOcrActivity directly, just like the "Receipt
            // inbox" card, instead of opening a section.
            assertEquals(label, if (section == "receipts") ReceiptOcrActivity::class.java.name else section, opened())
        }
    }

    @Test
    fun extraOpensItsSectionAtStartAndOnANewIntentWithTheEntryCheckedAndDisabled() {
        // A controller is used because newIntent is needed. This activity is not in scenarios, so
        // tearDown does not close it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("phonebridge_open_section", "devices")).setup()
        fun assertShows(section: String, fragment: Class<*>) {
            // Idling lets the fragment change and recomposition caused by a new intent finish
            // before the container and menu are checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(fragment, controller.get().supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
            // The current entry's label gains a "✓ " prefix and is disabled. Every other entry
            // keeps its plain label and stays enabled.
            compose.onNodeWithText("✓ ${menu[section]}").assertIsNotEnabled()
            menu.filterKeys { it != section }.values.forEach { compose.onNodeWithText(it).assertIsEnabled() }
        }
        assertShows("devices", DevicesFragment::class.java)
        // The server session's notification asks for the servers section this way.
        controller.newIntent(Intent().putExtra("phonebridge_open_server", true))
        // phonebridge_open_server set to true, with no section extra, leads to ServersFragment.
        assertShows("servers", ServersFragment::class.java)
        controller.newIntent(Intent().putExtra("phonebridge_open_section", "settings"))
        // The settings section is shown by RelayFragment, not by a fragment named after it.
        assertShows("settings", RelayFragment::class.java)
        controller.newIntent(Intent().putExtra("phonebridge_open_section", "chat"))
        assertShows("chat", OpenClawChatFragment::class.java)
    }

    @Test
    fun devicesSectionListsPairedLocalDevicesSortedAndItsButtonsAct() {
        // Gives WorkManager its test instance before anything in this test launches.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Devices go straight into the shared KdeConnect registry keyed by id. They cover this
        // phone's own id, a pbserver_ id, an unpaired device, an unreachable one and a reachable
        // one with a protocol label.
        listOf(
            Device(DeviceHelper.getDeviceId(app), "Own phone", isPaired = true, isReachable = true),
            Device("pbserver_home", "Home server", isPaired = true, isReachable = true),
            Device("tablet", "Unpaired tablet", isPaired = false, isReachable = true),
            Device("laptop", "zorin laptop", isPaired = true, isReachable = false),
            Device("desk", "Desk PC", isPaired = true, isReachable = true, connectivityProtocolLabel = "GSConnect"),
        ).forEach { KdeConnect.getInstance().devices[it.deviceId] = it }
        // Local transport starts off, so the "Local devices" click below can be seen switching it
        // on.
        TransportPrefs.setLocalEnabled(app, false)
        launch(Intent(app, MainActivity::class.java).putExtra("phonebridge_open_section", "devices"))

        // Only paired devices other than this phone and the pbserver_ entry are listed. The
        // unpaired tablet is hidden although it is reachable.
        listOf("Own phone", "Home server", "Unpaired tablet").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        compose.onNodeWithText("Connected · GSConnect").assertExists()
        // The unreachable laptop's status starts with this text; its remainder is not checked.
        compose.onNodeWithText("Remembered / sleeping · ", substring = true).assertExists()
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().positionInRoot.y }
        // Desk PC must sit higher on screen. A name order or a reachable-first order would both
        // give this, since "Desk PC" also comes first by name.
        assertTrue(top("Desk PC") < top("zorin laptop"))

        // Clicking it must both enable the local transport and start LAN wake.
        click("Local devices")
        assertTrue(TransportPrefs.localEnabled(app))
        assertTrue(LanWakeController.isWakeActive(app))

        // Index 0 is the topmost button, which belongs to Desk PC, so the dialog carries that
        // title.
        click("Open this device")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Desk PC", shadowOf(dialog).title)
        dialog.dismiss()

        // onNode fails unless exactly one toggleable node exists. The check reads the preference
        // file directly, and its default of true means a missing key also fails.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(app.getSharedPreferences("phonebridge_transports", 0).getBoolean("local_enabled", true))
    }
}
