package net.cylarex.phonebridge3

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PhoneBridgeServerStub

/** The rules the sync jobs rest on: command refusals, the SMS mark, one-time contacts, wake retries. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SyncRulesTest {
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

    @Test
    fun runRefusesAnOffCapabilityAndATypeWithoutHandlerAndRecordsEachAsFailed() {
        SyncCapabilityPrefs.setServerEnabled(app, "email", false)
        assertThrows(SecurityException::class.java) { runBlocking { RelayCommandProcessor.run(app, "email.accounts", JSONObject()) } }
        val unknown = assertThrows(IllegalArgumentException::class.java) { runBlocking { RelayCommandProcessor.run(app, "notifications.list", JSONObject()) } }
        assertEquals("Unsupported command: notifications.list", unknown.message)
        assertFalse("notifications.list" in RelayCommandProcessor.commandTypes)
        val health = PhoneBridgeHealth.json(app)
        assertEquals("notifications.list", health.getString("last_command_type"))
        assertFalse(health.getBoolean("last_command_ok"))
    }

    @Test
    fun aMoveOntoItselfOrOntoTheFolderHoldingItIsRefusedAndTheSourceStays() {
        fun fs(type: String, params: JSONObject) = runBlocking { RelayCommandProcessor.run(app, type, params) }
        fs("fs.write", JSONObject().put("path", "Moves/note.txt").put("base64", "bm90ZQ=="))
        for (to in listOf("Moves/note.txt", "Moves")) {
            assertThrows(IOException::class.java) { fs("fs.move", JSONObject().put("from", "Moves/note.txt").put("to", to).put("overwrite", true)) }
            assertEquals("bm90ZQ==", fs("fs.read", JSONObject().put("path", "Moves/note.txt")).getString("base64"))
        }
    }

    @Test
    fun aFailedSmsUploadKeepsTheMarkSoTheNextPassResendsIt() {
        (1L..3L).forEach { SyncTestProvider.addSms(app, it, "message $it") }
        stub.failNext("sms", 500)
        assertThrows(IOException::class.java) { runBlocking { RelayMirror.syncNewSms(app) } }
        assertEquals(0L, RelayPrefs.smsLastId(app))
        runBlocking { RelayMirror.syncNewSms(app) }
        assertEquals(3L, RelayPrefs.smsLastId(app))
        assertEquals(3, stub.sms(device).size)
    }

    @Test
    fun contactsAreUploadedOncePerDeviceAndOnlyOnceReadable() {
        SyncTestProvider.addContact(app, 1, "Ada", "+15550111")
        SyncTestProvider.addContact(app, 1, "Ada", "+15550112")
        SyncTestProvider.addContact(app, 2, "Bob", "+15550113")
        runBlocking { RelayMirror.bootstrap(app) }
        assertTrue(stub.contacts(device).isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        runBlocking { RelayMirror.bootstrap(app) }
        val ada = stub.contacts(device).first { it.getString("name") == "Ada" }
        assertEquals(listOf("+15550111", "+15550112"), List(2) { ada.getJSONArray("numbers").getString(it) })
        assertEquals(2, stub.contacts(device).size)
        // A further bootstrap would hit this failure if it uploaded the contacts again.
        stub.failNext("contacts", 500)
        runBlocking { RelayMirror.bootstrap(app) }
    }

    @Test
    fun aWakePassRetriesOnTransportFailureAndAWatchdogPassSyncsWhenTheStreamIsDown() {
        fun wake(watchdog: Boolean) = runBlocking {
            TestListenableWorkerBuilder<PhoneBridgeWakeWorker>(app)
                .setInputData(workDataOf("capability" to "sms", "recovery_watchdog" to watchdog)).build().doWork()
        }
        stub.failNext("sync", 500)
        assertEquals(ListenableWorker.Result.retry(), wake(watchdog = false))
        assertEquals(ListenableWorker.Result.success(), wake(watchdog = true))
        assertEquals(1, stub.syncs(device).size)
    }

    @Test
    fun lanSleepWorkerLeavesAWakeThatIsStillActive() {
        LanWakeController.wake(app)
        val work = uniqueWork(app, "phonebridge-lan-sleep").id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work)
        awaitSync("the sleep worker") { uniqueWork(app, "phonebridge-lan-sleep").state == WorkInfo.State.SUCCEEDED }
        assertTrue(LanWakeController.isWakeActive(app))
    }

    @Test
    fun settingClipboardToAlwaysSendsTheCurrentClipboard() {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "copied on the phone"))
        SyncCapabilityPrefs.setServerAlways(app, "clipboard", true)
        awaitSync("the clipboard upload") { stub.clipboard(device).isNotEmpty() }
        assertEquals("copied on the phone", stub.clipboard(device).single().getString("text"))
    }
}
