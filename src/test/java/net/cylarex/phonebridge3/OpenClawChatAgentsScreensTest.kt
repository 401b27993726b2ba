/*
 * Launches MainActivity through the "phonebridge_open_section" extra and drives its Chat + Agents
 * screens with a Compose test rule against a relay server and an OpenClaw gateway, both started
 * for each test. Each test picks the route by what it sets up: pair() saves a relay pairing,
 * controller() registers a responder on the server, chooseController() stores a choice in prefs,
 * and direct() saves a gateway profile. Since those choices and the chat history live in prefs,
 * restart() closes and relaunches the activity to check what survives. Every scenario is kept in a
 * list so tearDown closes them all before stopping both servers.
 */
package net.cylarex.phonebridge3

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.alvevex.kdeconnect.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.OpenClawGatewayStub
import stubs.PhoneBridgeServerStub

/**
 * The Chat + Agents section as MainActivity opens it, by each path: the paired server's relay,
 * the gateway reached directly, and a controller chosen under Servers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class OpenClawChatAgentsScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started when JUnit constructs the test instance, which it does once per test, so each test
     * gets fresh servers.
     */
    private val server = PhoneBridgeServerStub().start()
    private val gateway = OpenClawGatewayStub().start()
    /**
     * Ordered by launch; restart closes the newest and tearDown closes the rest.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        server.stop()
        gateway.stop()
    }

    private fun open(section: String) = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("phonebridge_open_section", section)).also { scenarios += it }

    private fun openChat() = open("chat")

    private fun restart(section: String = "chat"): ActivityScenario<MainActivity> {
        // Closes only the most recent scenario, then opens a new one on the given section.
        scenarios.removeAt(scenarios.lastIndex).close()
        return open(section)
    }

    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun send(message: String) {
        // The input is found by a substring because its label names the agent, as "Message Ops"
        // shows later.
        compose.onNodeWithText("Message", substring = true).performTextReplacement(message)
        // Send stays disabled while the first refresh is running.
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithText("Send").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Send").performClick()
    }

    /** A controller on the server that answers agents, pings and chat as an OpenClaw bridge would. */
    private fun controller(id: String, label: String) {
        // Answers ping with an agent count of 2 and agents with Main and Ops; any other event type
        // is treated as chat and echoed as "<label> heard: <message>".
        server.registerController(id, label, listOf("openclaw.agents", "openclaw.chat")) { event ->
            when (event.optString("type")) {
                "openclaw.ping" -> JSONObject().put("agent_count", 2)
                "openclaw.agents" -> JSONObject().put("agents", JSONArray().put(JSONObject().put("id", "main").put("name", "Main"))
                    .put(JSONObject().put("id", "ops").put("name", "Ops")))
                else -> JSONObject().put("reply", "$label heard: ${event.getJSONObject("payload").optString("message")}")
            }
        }
    }

    private fun pair() {
        val id = server.pairDevice()
        // "Home" is the name shown later in the status line, as in "Home relay".
        RelayPrefs.savePair(app, server.url, id, server.token(id), "Home")
    }

    private fun chooseController(id: String, label: String) = OpenClawUiPrefs.saveController(app, OpenClawUiPrefs.Controller(id, label))

    private fun direct(approve: Boolean = true) {
        // With approval off, the gateway leaves the operator's pairing request pending.
        gateway.approveAll = approve
        // Brings the gateway's agent list to the two that openAgents waits for.
        gateway.addAgent("ops", "Ops")
        OpenClawNodePrefs.save(app, name = "Gateway", url = gateway.url, gatewayToken = "", password = "")
    }

    private fun openAgents() {
        // The button label carries the agent count, so it appears only once the list has loaded.
        await("Choose agent (2)")
        compose.onNodeWithText("Choose agent (2)").performClick()
    }

    @Test
    fun agentsLoadThroughServerRelay() {
        pair()
        controller("desk", "Desk")
        openChat()
        openAgents()
        // The status joins the ping's agent_count of 2 with the pairing's name.
        await("Pong · 2 agents · Home relay")
        await("Ops")
    }

    @Test
    fun agentsLoadFromGatewayDirectly() {
        direct()
        openChat()
        openAgents()
        await("2 agents · Gateway")
        compose.onNodeWithText("main · default").assertExists()
    }

    @Test
    fun agentsLoadFromChosenController() {
        pair()
        controller("desk", "Desk")
        controller("lab", "Lab")
        chooseController("lab", "Lab")
        openChat()
        openAgents()
        await("2 agents · Lab")
    }

    @Test
    fun tappedAgentIsKeptAcrossRestartAndOpenChatReturnsToChat() {
        pair()
        controller("desk", "Desk")
        openChat()
        openAgents()
        await("Ops")
        compose.onNodeWithText("Ops").performClick()
        // Tapping an agent stores its id in prefs at once, before any chat is opened.
        assertEquals("ops", OpenClawUiPrefs.selectedAgentId(app))
        compose.onNodeWithText("Open Chat").performClick()
        await("Refresh chat")
        restart()
        // The input label names the agent kept from before the restart.
        await("Message Ops")
    }

    @Test
    fun gatewayAskingForPairingShowsTheRequestToApprove() {
        direct(approve = false)
        // Calls the activity's own openAgents, since the helper waits for a two-agent label that a
        // pending pairing never shows.
        openChat().onActivity { it.openAgents() }
        // The request id comes from the gateway, so the expected message can quote it.
        val requestId = gateway.awaitPairingRequest()
        await("Operator pairing required · request $requestId. Approve it on the OpenClaw server, then Refresh.")
    }

    @Test
    fun chatThroughServerRelayKeepsHistoryAcrossRestart() {
        pair()
        controller("desk", "Desk")
        openChat()
        await("No messages yet.")
        send("hello")
        await("Desk heard: hello")
        await("Home relay")
        restart()
        await("Desk heard: hello")
        compose.onNodeWithText("hello").assertExists()
    }

    @Test
    fun chatWithGatewayDirectlyShowsTheAgentsReply() {
        direct()
        openChat()
        send("hello")
        await("echo: hello")
        // The session history holds two entries: the sent message and the echoed reply.
        assertEquals(2, gateway.history(OpenClawUiPrefs.sessionKey(app)).size)
    }

    /** Runs [block] on the main thread, moving the looper's clock through each short poll wait so the polls run at once. */
    private fun <T> onMain(block: suspend () -> T): T {
        val looper = shadowOf(Looper.getMainLooper())
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        while (!result.isCompleted) {
            // Runs every task that is due now on the paused looper.
            looper.idle()
            // Milliseconds until the next scheduled main-looper task, e.g. a poll posted 500 ms
            // ahead gives 500.
            val wait = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            // A wait of 1 to 1200 ms is skipped by advancing the looper clock, so such a poll runs
            // at once; otherwise the thread sleeps 5 ms of real time so network replies can
            // arrive.
            if (wait in 1..1_200) looper.idleFor(Duration.ofMillis(wait)) else Thread.sleep(5)
        }
        // The deferred has already completed, so this only unwraps its value or rethrows its
        // failure.
        return runBlocking { result.await() }
    }

    @Test
    fun aChatSendInALongSessionWaitsForItsOwnReplyAndOtherwiseSaysItTimedOut() {
        direct()
        val profile = OpenClawNodePrefs.profiles(app).single { it.name == "Gateway" }
        // 21 exchanges: more entries than fit in a 40-entry window, fewer than in a 60-entry one.
        repeat(21) { assertEquals("echo: m$it", onMain { OpenClawOperatorClient.sendChat(app, profile, "long", "m$it") }) }
        // From now on the gateway gives no reply, so the send must end in the timeout message.
        gateway.agentReplies = false
        assertEquals("OpenClaw accepted the message, but the reply did not arrive before the timeout.",
            onMain { OpenClawOperatorClient.sendChat(app, profile, "long", "unanswered") })
    }

    @Test
    fun chatGoesToTheControllerChosenUnderServersUntilTheChoiceIsCleared() {
        pair()
        controller("desk", "Desk")
        controller("lab", "Lab")
        fun clickUseOnLab() {
            // Refreshes the controller list and waits for Lab before picking its row.
            compose.onNodeWithText("Refresh controllers").performScrollTo().performClick()
            await("Lab", substring = true)
            // Servers lists one server, the active one, so each "Use" belongs to a controller: Desk, then Lab.
            compose.onAllNodesWithText("Use")[1].performScrollTo().performClick()
        }
        open("servers")
        clickUseOnLab()
        // The check mark marks the controller now in use.
        await("✓ Lab")
        restart()
        await("Controller: Lab")
        send("hello")
        await("Lab heard: hello")

        restart("servers")
        // Tapping Use on Lab a second time clears the choice, and the wait below confirms the mark
        // is gone.
        clickUseOnLab()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("✓ Lab").fetchSemanticsNodes().isEmpty() }
        restart()
        send("again")
        // With no controller chosen, chat reaches Desk instead of Lab.
        await("Desk heard: again")
    }

    @Test
    fun failingGatewayAddsErrorEntryAndClearsBusy() {
        direct()
        // Makes only the next chat.send fail with this message.
        gateway.failNext("chat.send", "agent unavailable")
        openChat()
        await("Refresh chat")
        send("hello")
        await("OpenClaw error")
        await("agent unavailable")
        // Refresh is enabled again, so the failed send cleared the busy state.
        compose.onNodeWithText("Refresh chat").assertIsEnabled()
    }
}
