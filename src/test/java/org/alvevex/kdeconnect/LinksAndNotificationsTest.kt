package org.alvevex.kdeconnect

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.cylarex.phonebridge3.RelayPrefs
import net.cylarex.phonebridge3.RelayService
import net.cylarex.phonebridge3.VerificationCodeHelper
import net.cylarex.phonebridge3.notificationActionOk
import net.cylarex.phonebridge3.notificationDismissOk
import net.cylarex.phonebridge3.notificationOpenOk
import net.cylarex.phonebridge3.notificationReplyOk
import net.cylarex.phonebridge3.serverlink.ServerVirtualLinkProvider
import org.alvevex.kdeconnect.plugins.notifications.NotificationReceiver
import org.alvevex.kdeconnect.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService
import stubs.PhoneBridgeServerStub

/** The server device a RelayService session shows, and the notification functions through NotificationReceiver. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LinksAndNotificationsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = PhoneBridgeServerStub().start()
    private var listener: NotificationReceiver? = null

    @After
    fun tearDown() {
        listener?.onListenerDisconnected()
        server.stop()
    }

    /** Pairs as AddServer leaves it: saved, then trusted. */
    private fun pair(): RelayPrefs.ServerProfile {
        val id = server.pairDevice()
        return RelayPrefs.savePair(app, server.url, id, server.token(id), "Home").also { ServerVirtualLinkProvider.ensureTrustedDevice(app) }
    }

    private fun startSession() = Robolectric.buildService(RelayService::class.java, Intent(app, RelayService::class.java)).create().startCommand(0, 1)

    @Test
    fun relaySessionPutsTheServerDeviceIntoDevicesUntilStopped() {
        val profile = pair()
        RelayService.syncNow(app)
        val session = Robolectric.buildService(RelayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val device = KdeConnect.getInstance().devices["pbserver_${profile.id}"]!!
        assertEquals("Home", device.name)
        assertTrue(device.isPaired && device.isReachable)
        session.destroy()
        assertTrue(KdeConnect.getInstance().devices.isEmpty())
    }

    @Test
    fun onlyATrustedActiveServerIsShown() {
        val id = server.pairDevice()
        RelayPrefs.savePair(app, server.url, id, server.token(id))
        startSession().also { assertTrue(KdeConnect.getInstance().devices.isEmpty()) }.destroy()
        // Switching servers drops the old trust (AddServer / PairNewServer).
        ServerVirtualLinkProvider.removeTrustedDevice(app, pair().base)
        startSession().also { assertTrue(KdeConnect.getInstance().devices.isEmpty()) }.destroy()
    }

    private fun connectListener(): ShadowNotificationListenerService {
        val service = Robolectric.setupService(NotificationReceiver::class.java).also { listener = it }
        service.onListenerConnected()
        return Shadow.extract(service)
    }

    @Test
    fun notificationFunctionsActOnAPostedNotificationAndRefuseAnUnknownKey() {
        val shadow = connectListener()
        val open = PendingIntent.getActivity(app, 1, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val archive = PendingIntent.getBroadcast(app, 2, Intent("test.ARCHIVE"), PendingIntent.FLAG_IMMUTABLE)
        val reply = PendingIntent.getBroadcast(app, 3, Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE)
        val notification = Notification.Builder(app, "mail").setSmallIcon(android.R.drawable.ic_dialog_email).setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Archive", archive).build())
            .addAction(Notification.Action.Builder(null, "Reply", reply).addRemoteInput(RemoteInput.Builder("text").build()).build())
            .build()
        val key = shadow.addActiveNotification("com.example.mail", 7, notification)

        runBlocking {
            listOf("nope", key).forEach { k ->
                val known = k == key
                assertEquals(known, notificationOpenOk(app, k))
                assertEquals(known, notificationActionOk(app, -1, k, "Archive"))
                assertEquals(known, notificationReplyOk(app, k, "On my way"))
            }
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            val sent = shadowOf(app).broadcastIntents
            assertEquals(listOf("test.ARCHIVE", "test.REPLY"), sent.map { it.action })
            assertEquals("On my way", RemoteInput.getResultsFromIntent(sent[1])!!.getCharSequence("text"))

            assertTrue(notificationDismissOk(app, "nope"))
            assertTrue(notificationDismissOk(app, key))
            assertTrue(listener!!.activeNotifications.isEmpty())
        }
    }

    @Test
    fun aPostedSignInCodeGoesToTheClipboardOnlyWithAutoCopyOn() {
        val shadow = connectListener()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("earlier", "copied before"))
        fun post(id: Int) = shadow.addActiveNotification("com.example.bank", id, Notification.Builder(app, "bank")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Bank").setContentText("Your sign-in code is 482913").build())
            .let { key -> listener!!.onNotificationPosted(listener!!.activeNotifications.single { it.key == key }) }

        post(1)
        assertEquals("copied before", clipboard.primaryClip!!.getItemAt(0).text)
        VerificationCodeHelper.setEnabled(app, true)
        post(2)
        assertEquals("482913", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun aCommandWaitsUntilTheListenerConnects() {
        var ran: NotificationReceiver? = null
        NotificationReceiver.RunCommand(app) { ran = it }
        assertNull(ran)
        connectListener()
        assertSame(listener, ran)
    }
}
