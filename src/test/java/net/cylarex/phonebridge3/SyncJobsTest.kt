package net.cylarex.phonebridge3

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.Icon
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import androidx.work.ListenableWorker
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import stubs.PhoneBridgeServerStub

/** The background jobs that keep the phone and the paired server in step, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SyncJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var stub: PhoneBridgeServerStub
    private lateinit var device: String

    @Before
    fun setUp() {
        stub = PhoneBridgeServerStub().start()
        device = setUpSyncTest(app, stub)
    }

    @After
    fun tearDown() = stub.stop()

    private fun driver() = WorkManagerTestInitHelper.getTestDriver(app)!!

    private fun runCommands(): Unit = runBlocking { RelayCommandRunner.fetchOnce(app, 0) }

    @Test
    fun syncSessionPostsStatusMirrorsEachNewSmsOnceAndRunsQueuedCommands() {
        SyncTestProvider.addSms(app, 1, "hello")
        SyncTestProvider.addSms(app, 2, "world", read = true)
        val first = stub.queueCommand(device, "device.health")
        RelayService.syncNow(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(RelayService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(RelayService::class.java, intent).create().startCommand(0, 1)

        assertEquals(2, stub.awaitResult(first)!!.getJSONObject("result").getInt("diagnostics_schema"))
        assertTrue(stub.syncs(device).single().getJSONObject("status").getJSONObject("permissions").getBoolean("read_sms"))
        // Location stays off until the user turns it on, so a fresh install does not offer it to the server.
        assertFalse(stub.syncs(device).single().getJSONObject("status").getJSONObject("capabilities").getBoolean("location"))
        assertEquals(listOf("hello", "world"), stub.sms(device).map { it.getString("body") })
        awaitSync("the session to end") { shadowOf(service.get()).isStoppedBySelf }

        // Message 1 changes on the phone after it was mirrored: a second session must not send it again.
        app.contentResolver.update(Telephony.Sms.CONTENT_URI, ContentValues().apply { put("body", "edited") }, "_id=1", null)
        SyncTestProvider.addSms(app, 3, "again")
        val second = stub.queueCommand(device, "device.health")
        service.startCommand(0, 2)
        assertTrue(stub.awaitResult(second)!!.getBoolean("ok"))
        assertEquals(listOf("hello", "world", "again"), stub.sms(device).map { it.getString("body") })
        assertEquals(3L, RelayPrefs.smsLastId(app))
    }

    @Test
    fun commandsRunThroughTheirHandlersAndRefusalsComeBackAsErrors() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        SyncTestProvider.addContact(app, 1, "Ada Lovelace", "+15550111")
        val file = JSONObject().put("path", "PhoneBridgeTest/note.txt")
        val write = stub.queueCommand(device, "fs.write", JSONObject(file.toString()).put("base64", Base64.encodeToString("note body".toByteArray(), Base64.NO_WRAP)))
        val read = stub.queueCommand(device, "fs.read", file)
        val list = stub.queueCommand(device, "fs.list", JSONObject().put("path", "PhoneBridgeTest"))
        val accounts = stub.queueCommand(device, "email.accounts")
        val contacts = stub.queueCommand(device, "contacts.search")
        // A chat notification with a reply action, as the connected notification listener sees it.
        val listener = Robolectric.buildService(NotificationReceiver::class.java).create().get().apply { onListenerConnected() }
        val replyAction = Notification.Action.Builder(Icon.createWithResource(app, android.R.drawable.ic_menu_send), "Reply",
            PendingIntent.getBroadcast(app, 0, Intent("test.CHAT_REPLY"), PendingIntent.FLAG_MUTABLE))
            .addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        val key = shadowOf(listener).addActiveNotification("com.example.chat", 1,
            Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info).addAction(replyAction).build())
        val reply = stub.queueCommand(device, "plugin.notifications.reply", JSONObject().put("key", key).put("message", "On my way"))
        runCommands()
        listener.onListenerDisconnected()

        assertTrue(stub.awaitResult(write)!!.getJSONObject("result").getBoolean("written"))
        assertEquals("note body", String(Base64.decode(stub.awaitResult(read)!!.getJSONObject("result").getString("base64"), Base64.DEFAULT)))
        assertEquals("note.txt", stub.awaitResult(list)!!.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("name"))
        assertEquals(0, stub.awaitResult(accounts)!!.getJSONObject("result").getJSONArray("accounts").length())
        assertEquals("Ada Lovelace", stub.awaitResult(contacts)!!.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("name"))
        assertTrue(stub.awaitResult(reply)!!.getJSONObject("result").getBoolean("ok"))
        val sent = shadowOf(app).broadcastIntents.last { it.action == "test.CHAT_REPLY" }
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("reply_text").toString())

        SyncCapabilityPrefs.setServerEnabled(app, "sftp", false)
        val off = stub.queueCommand(device, "fs.list", JSONObject().put("path", "PhoneBridgeTest"))
        val unknown = stub.queueCommand(device, "sms.send", JSONObject().put("to", "+15550111"))
        runCommands()
        assertEquals("Capability sftp is turned off for fs.list", stub.awaitResult(off)!!.getString("error"))
        assertEquals("Unsupported command: sms.send", stub.awaitResult(unknown)!!.getString("error"))
        assertFalse(stub.awaitResult(unknown)!!.getBoolean("ok"))
    }

    @Test
    fun aNotificationCommandWithoutAListenerAnswersNotOkAndTheCommandsBehindItStillRun() {
        val open = stub.queueCommand(device, "plugin.notifications.open", JSONObject().put("key", "0|com.example.chat|1|null|10001"))
        val health = stub.queueCommand(device, "device.health")
        runCommands()
        assertFalse(stub.awaitResult(open)!!.getJSONObject("result").getBoolean("ok"))
        assertTrue(stub.awaitResult(health)!!.getBoolean("ok"))
    }

    @Test
    fun receiptsIgnoreRefusesAnUnknownIdAndHidesAQueuedReceipt() {
        val receipt = ReceiptQueue.put(app, ReceiptItem("r1", "m1", "content://media/external/images/media/1", "till.jpg", 1L,
            "image/jpeg", 10, "sha-r1", 0.9, null, null, "TOTAL 9.99", "queued", null, null))
        val unknown = stub.queueCommand(device, "receipts.ignore", JSONObject().put("id", "nope"))
        val queued = stub.queueCommand(device, "receipts.ignore", JSONObject().put("id", receipt.id))
        runCommands()
        assertEquals("Unknown receipt", stub.awaitResult(unknown)!!.getString("error"))
        assertTrue(stub.awaitResult(queued)!!.getJSONObject("result").getBoolean("ignored"))
        assertEquals("ignored", ReceiptQueue.get(app, receipt.id)!!.state)
    }

    @Test
    fun applicationStartSetsThePushStreamTheWatchdogAndTheReadStateWatcherGoing() {
        // Paired, with the server transport and self-hosted push on by default, as after a process restart.
        generateSequence { shadowOf(app).nextStartedService }.count()
        (app as KdeConnect).onCreate()
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == SelfHostedPushService::class.java.name })
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(app, "phonebridge-selfhosted-wake-watchdog").state)
        assertTrue(app.getSystemService(android.app.job.JobScheduler::class.java).allPendingJobs.any { it.service.className == MessageReadSyncJobService::class.java.name })
    }

    @Test
    fun selfHostedPushReadyMirrorsSmsAndAWakeRunsASync() {
        stub.keepaliveMs = 200
        SyncTestProvider.addSms(app, 1, "while offline")
        val service = Robolectric.buildService(SelfHostedPushService::class.java).create().startCommand(0, 1)
        assertTrue(stub.awaitPushStream(device))
        awaitSync("SMS mirrored on ready") { stub.sms(device).size == 1 }
        assertTrue(stub.syncs(device).isEmpty())

        stub.sendWake(device, "contacts")
        awaitSync("the wake's sync") { stub.syncs(device).size == 1 }
        service.destroy()
        // The destroyed service's stream must not stay open beside a restarted one.
        awaitSync("the stream to close") { stub.sendFrame(device, JSONObject().put("type", "keepalive")) == 0 }
    }

    @Test
    fun aPushStreamThatEndsAtOnceIsReopenedAfterAPauseNotInALoop() {
        repeat(3) { stub.failNext("push-stream", 200) }
        val started = System.currentTimeMillis()
        val service = Robolectric.buildService(SelfHostedPushService::class.java).create().startCommand(0, 1)
        assertTrue(stub.awaitPushStream(device))
        assertTrue(System.currentTimeMillis() - started >= 2_000)
        service.destroy()
    }

    @Test
    fun fcmFallbackStoresItsConfigAndAWakeMessageSyncsUnlessTheStreamIsHealthy() {
        stub.setFcmConfig(JSONObject().put("api_key", "AIzaTestKey").put("application_id", "1:1234567890:android:0123456789abcdef")
            .put("project_id", "pb-test").put("gcm_sender_id", "1234567890"))
        TransportPrefs.setFcmFallbackEnabled(app, true)
        awaitSync("FCM config stored") { PhoneBridgePush.configured(app) }

        Robolectric.buildService(PhoneBridgeMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("pb@fcm.googleapis.com").addData("action", "phonebridge_wake").addData("capability", "sms").build())
        driver().setAllConstraintsMet(uniqueWork(app, "phonebridge-server-fcm-wake").id)
        awaitSync("the wake worker") { uniqueWork(app, "phonebridge-server-fcm-wake").state == WorkInfo.State.SUCCEEDED }
        assertEquals(1, stub.syncs(device).size)

        // The periodic watchdog pass does nothing while the self-hosted stream is connected and alive.
        val push = Robolectric.buildService(SelfHostedPushService::class.java).create().startCommand(0, 1)
        awaitSync("a healthy stream") { SelfHostedPushService.isStreamConnected() && PhoneBridgeHealth.selfHostedRecentlyAlive(app, 60_000) }
        val watchdog = TestListenableWorkerBuilder<PhoneBridgeWakeWorker>(app)
            .setInputData(workDataOf("capability" to "command", "recovery_watchdog" to true)).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { watchdog.doWork() })
        assertEquals(1, stub.syncs(device).size)
        push.destroy()
    }

    @Test
    fun smsReceivedBroadcastGetsTheMessageToTheServer() {
        SyncTestProvider.addSms(app, 1, "just arrived")
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val work = uniqueWork(app, "phonebridge-sms-reconcile")
        driver().setInitialDelayMet(work.id)
        driver().setAllConstraintsMet(work.id)
        awaitSync("the reconcile worker's upload") { stub.sms(device).size == 1 }
        assertEquals("just arrived", stub.sms(device).single().getString("body"))
    }

    @Test
    fun ringingBroadcastSendsTheTelephonyPluginEvent() {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550199"))
        awaitSync("the telephony event") { stub.pluginEvents(device).isNotEmpty() }
        val event = stub.pluginEvents(device).single()
        assertEquals("telephony", event.getString("capability"))
        assertEquals("plugin.telephony.event", event.getString("type"))
        assertEquals("ringing", event.getJSONObject("payload").getString("event"))
        assertEquals("+15550199", event.getJSONObject("payload").getString("phoneNumber"))
    }

    @Test
    fun readingAMessageOnThePhoneRunsTheReadStateJob() {
        SyncTestProvider.addSms(app, 1, "unread")
        runBlocking { RelayMirror.syncNewSms(app) }
        MessageReadWatcher.reconcile(app)
        val job = app.getSystemService(android.app.job.JobScheduler::class.java).allPendingJobs.single { it.service.className == MessageReadSyncJobService::class.java.name }
        assertEquals(Telephony.Sms.CONTENT_URI, job.triggerContentUris!!.first().uri)

        // The content change the job waits for; the system would then start the job service.
        app.contentResolver.update(Telephony.Sms.CONTENT_URI, ContentValues().apply { put("read", 1) }, "_id=1", null)
        val service = Robolectric.buildService(MessageReadSyncJobService::class.java).create().get()
        assertTrue(service.onStartJob(syncJobParameters()))
        awaitSync("the job to finish") { shadowOf(service).isJobFinished }
        assertTrue(stub.sms(device).single().getBoolean("read"))
    }

    @Test
    fun lanWakeLeaseEndsWhenTheSleepWorkerRunsAfterItExpired() {
        LanWakeController.wake(app, leaseMs = 10_000)
        assertTrue(LanWakeController.isWakeActive(app))
        Thread.sleep(10_100)
        driver().setInitialDelayMet(uniqueWork(app, "phonebridge-lan-sleep").id)
        awaitSync("the sleep worker") { uniqueWork(app, "phonebridge-lan-sleep").state == WorkInfo.State.SUCCEEDED }
        assertFalse(LanWakeController.isWakeActive(app))
    }
}
