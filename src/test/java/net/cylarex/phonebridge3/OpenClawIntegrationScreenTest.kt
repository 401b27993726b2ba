/*
 * Covers OpenClawIntegrationActivity and the clients behind it. One test adds a gateway through
 * the screen and runs OpenClawNodeService from pairing through to an answered invoke; three drive
 * OpenClawNodeClient directly, two of them against a small WebSocketServer scripted inside the
 * test. The Mattermost tests go through the screen or MattermostClient against MattermostStub. The
 * gateway and Mattermost servers start with each test instance; tearDown destroys the service and
 * closes the activity before stopping them.
 */
package net.cylarex.phonebridge3

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import stubs.MattermostStub
import stubs.OpenClawGatewayStub
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** OpenClawIntegrationActivity's node gateways and Mattermost servers, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class OpenClawIntegrationScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val gateway = OpenClawGatewayStub().start()
    private val mattermost = MattermostStub().start()
    /**
     * Null in tests that never launch the activity or build the service, so tearDown skips them.
     */
    private var scenario: ActivityScenario<OpenClawIntegrationActivity>? = null
    private var service: ServiceController<OpenClawNodeService>? = null

    // The node reports its permissions on connect; all-files access reads the first storage volume,
    // which Robolectric lists only once added.
    @Before
    fun storage() {
        ShadowEnvironment.addExternalDir("primary")
    }

    @After
    fun tearDown() {
        service?.destroy()
        scenario?.close()
        gateway.stop()
        mattermost.stop()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(OpenClawIntegrationActivity::class.java)
    }

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun await(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Drains every started-service intent and keeps the last one aimed at OpenClawNodeService;
     * last throws if the activity started none.
     */
    private fun nodeServiceIntent(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .last { it.component?.className == OpenClawNodeService::class.java.name }

    @Test
    fun enabledGatewayRunsTheNodeWhichPairsConnectsAndAnswersInvokes() {
        launch()
        type("Gateway name (optional)", "Lab")
        type("Gateway URL · wss:// or https://", gateway.url)
        click("Add & connect")
        await("Lab added.")
        // Robolectric does not run started services by itself, so the test builds the service from
        // the activity's intent and delivers it with startId 1.
        service = Robolectric.buildService(OpenClawNodeService::class.java, nodeServiceIntent()).create().startCommand(0, 1)

        // The node's first connect leaves a pairing request on the gateway, which the screen must
        // then show.
        val requestId = checkNotNull(gateway.awaitPairingRequest())
        await("Approve pending OpenClaw node request $requestId")
        gateway.approve(requestId)
        click("Retry Node")
        // Retry Node starts the service again; that new intent goes to the same service as startId
        // 2.
        service!!.withIntent(nodeServiceIntent()).startCommand(0, 2)
        await("connected · Native OpenClaw node connected")

        val nodeId = checkNotNull(gateway.awaitNode())
        // The device token stored in the profile must equal the one the gateway issued for the
        // node role.
        assertEquals(gateway.deviceToken(nodeId, "node"), OpenClawNodePrefs.profiles(app).single { it.name == "Lab" }.deviceToken)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // Reads the text of the last notification posted.
        assertEquals("OpenClaw node · connected (1)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val result = gateway.invokeNode(nodeId, "fs.status")
        assertTrue(result.toString(), result.getBoolean("ok"))
        // payloadJSON holds JSON as a string; its sdk must equal the 35 set in @Config.
        assertEquals(35, JSONObject(result.getString("payloadJSON")).getInt("sdk"))
    }

    /** The stand-in always addresses the node it sends to, so a bare gateway asks for another node. */
    @Test
    fun invokeForAnotherNodeIsRefusedAsInvalidRequest() {
        val answer = CompletableFuture<JSONObject>()
        val started = CountDownLatch(1)
        // On open it sends a connect.challenge; once the client connects, it confirms and sends an
        // invoke addressed to "another-node", and the node's node.invoke.result completes answer.
        val fake = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                conn.send(JSONObject().put("type", "event").put("event", "connect.challenge").put("payload", JSONObject().put("nonce", "n1")).toString())
            }
            override fun onMessage(conn: WebSocket, message: String) {
                val request = JSONObject(message)
                when (request.optString("method")) {
                    "connect" -> {
                        conn.send(JSONObject().put("type", "res").put("id", request.getString("id")).put("ok", true).toString())
                        val invoke = JSONObject().put("id", "i1").put("nodeId", "another-node").put("command", "fs.status")
                        conn.send(JSONObject().put("type", "event").put("event", "node.invoke.request").put("payload", invoke).toString())
                    }
                    "node.invoke.result" -> answer.complete(request.getJSONObject("params"))
                }
            }
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() = started.countDown()
        }
        fake.start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // Waits for the server to bind, so its port is known before the profile is saved.
            started.await(10, TimeUnit.SECONDS)
            val profile = OpenClawNodePrefs.save(app, name = "Other", url = "ws://127.0.0.1:${fake.port}", gatewayToken = "", password = "")
            OpenClawNodeClient(app, profile, scope) {}.start()
            // Fails after 15 s if the node never answers the invoke.
            val error = answer.get(15, TimeUnit.SECONDS).getJSONObject("error")
            assertEquals("INVALID_REQUEST", error.getString("code"))
        } finally {
            scope.cancel()
            fake.stop(1000)
        }
    }

    /** The gateway drops the connection while the node's command is still queued; its result then has nowhere to go. */
    @Test
    fun aResultForADroppedSocketIsLostWithoutFailingTheNodesScope() {
        // Collects anything that escapes the node's coroutines through the exception handler.
        val errors = CopyOnWriteArrayList<Throwable>()
        val opened = AtomicInteger()
        val started = CountDownLatch(1)
        val fake = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                conn.send(JSONObject().put("type", "event").put("event", "connect.challenge").put("payload", JSONObject().put("nonce", "n1")).toString())
                // Only the first connection receives the invoke, so the reconnect stays quiet.
                if (opened.incrementAndGet() == 1) conn.send(JSONObject().put("type", "event").put("event", "node.invoke.request")
                    .put("payload", JSONObject().put("id", "i1").put("command", "fs.status")).toString())
            }
            override fun onMessage(conn: WebSocket, message: String) {
                // Drops the first connection with 1006 right after the client's connect request,
                // while the invoke's result is still queued.
                if (JSONObject(message).optString("method") == "connect" && opened.get() == 1) conn.closeConnection(1006, "gone")
            }
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() = started.countDown()
        }
        fake.start()
        // The node's coroutines wait until the socket has failed, as a slow command would.
        val gate = CountDownLatch(1)
        // The executor's single thread blocks on gate, so every coroutine dispatched to the scope
        // waits behind it.
        val executor = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }
        val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher() + CoroutineExceptionHandler { _, e -> errors += e })
        try {
            started.await(10, TimeUnit.SECONDS)
            val profile = OpenClawNodePrefs.save(app, name = "Dropping", url = "ws://127.0.0.1:${fake.port}", gatewayToken = "", password = "")
            OpenClawNodeClient(app, profile, scope) {}.start()
            // The node's state reaching "reconnecting" shows the socket failed; only then is the
            // queued work let run.
            awaitSync("the socket to fail") { OpenClawNodePrefs.status(app, profile.id).state == "reconnecting" }
            gate.countDown()
            awaitSync("the reconnect") { opened.get() == 2 }
            // The result sent to the dead socket raised nothing that reached the scope's handler.
            assertEquals(emptyList<Throwable>(), errors)
        } finally {
            scope.cancel()
            executor.shutdownNow()
            fake.stop(1000)
        }
    }

    @Test
    fun retryAfterApprovalOnALiveSocketLeavesOneNodeSession() {
        // Approving every request lets the node connect without a manual pairing step.
        gateway.approveAll = true
        val profile = OpenClawNodePrefs.save(app, name = "Lab", url = gateway.url, gatewayToken = "", password = "")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val client = OpenClawNodeClient(app, profile, scope) {}.also { it.start() }
            checkNotNull(gateway.awaitNode())
            // Retries while the socket is still live, replacing it with a new one.
            client.retryAfterApproval()
            // A reconnect scheduled by the replaced socket would open a second session after 1 s.
            Thread.sleep(3_000)
            // Still one node session three seconds later, past the 1 s reconnect of the replaced
            // socket.
            assertEquals(1, gateway.nodes().size)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun mattermostTestKeepsTheUserAndABadTokenShowsTheServersError() {
        val user = mattermost.addUser("phone")
        launch()
        type("Mattermost URL", mattermost.url)
        type("Access token", user.token)
        click("Add Mattermost server")
        // Adding the server does not test the token; the screen asks for Test.
        await("Tap Test to check the token.")
        click("Test")
        await("Signed in as @phone")
        // A successful Test stores the username in the profile's status.
        assertEquals("phone", MattermostPrefs.status(app, MattermostPrefs.profiles(app).single().id).username)

        // With the token revoked, the next Test shows the server's own 401 error text.
        mattermost.revokeToken(user.token)
        click("Test")
        await("Mattermost HTTP 401: Invalid or expired session")
    }

    @Test
    fun mattermostSendPostsToTheChannelAndReadRecentListsNewestFirst() {
        val user = mattermost.addUser("phone")
        val peer = mattermost.addUser("peer")
        val channel = mattermost.addChannel()
        val profile = MattermostPrefs.save(app, name = "Team", baseUrl = mattermost.url, token = user.token, defaultChannelId = channel)
        // The peer posts first and the phone second, so newest first puts the phone's post at the
        // head.
        mattermost.post(channel, peer.id, "from peer")
        MattermostClient.send(profile, channel, "from phone")
        // The phone's post is authored by the user whose token the profile holds.
        assertEquals(user.id, mattermost.posts(channel).last().getString("user_id"))
        val recent = MattermostClient.readRecent(profile, channel)
        assertEquals(listOf("from phone", "from peer"), List(recent.length()) { recent.getJSONObject(it).getString("message") })
    }
}
