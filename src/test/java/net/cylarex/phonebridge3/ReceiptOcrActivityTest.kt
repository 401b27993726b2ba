/*
 * Drives ReceiptOcrActivity through Compose semantics against the photo library that
 * ReceiptTestMedia registers, which holds a receipt photo and a landscape. Each step waits for
 * status text to appear and then checks ReceiptQueue and ReceiptPrefs in app storage. Picking a
 * photo goes through Robolectric's shadow activity result. Uploads go to a PhoneBridgeServerStub
 * paired through RelayPrefs. The watch path runs ReceiptWatchJobService by hand.
 */
package net.cylarex.phonebridge3

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PhoneBridgeServerStub

@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiptOcrActivityTest {
    /**
     * Order 0 makes the media rule run before the compose rule launches the activity, so photo
     * access and the media provider already exist when the activity first reads them.
     */
    @get:Rule(order = 0) val media = ReceiptTestMedia()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ReceiptOcrActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Waits up to sixty seconds for any node containing the text. Substring matching lets a status
     * line match whatever follows it.
     */
    private fun awaitText(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Most tests start here, so the queue holds the receipt row. The landscape row is expected not
     * to be queued.
     */
    private fun scanExisting() { click("Scan existing photos"); awaitText("Existing-photo scan complete") }

    private fun pick(uri: Uri) {
        click("Choose receipt")
        // Clicking Choose receipt starts an activity for a result. The shadow answers that same
        // intent with RESULT_OK and the photo's uri as data, as a picker would.
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun chooseReceiptShowsOcrResultQueuesItAndRetryReadsAgain() {
        pick(media.receipt)
        // Matched by prefix because the score follows this text.
        awaitText("Local OCR complete · receipt score")
        compose.onNodeWithText("Merchant: CORNER MARKET").assertExists()
        compose.onNodeWithText("Total: 11.59").assertExists()
        compose.onNodeWithText("TOTAL 11.59", substring = true).assertExists()
        // The queue must hold exactly one item, and its score must reach the stored threshold.
        val item = ReceiptQueue.list(app).single()
        assertEquals("11.59", item.total)
        assertTrue(item.score >= ReceiptPrefs.threshold(app))

        // Overwrites receipt.png with a landscape. The content resolver reads the file on every
        // open, so Retry OCR sees the new picture behind the same uri.
        media.draw("receipt.png", false)
        click("Retry OCR")
        awaitText("Merchant: Summer at the lake")
        // The merchant is now the landscape caption, and the earlier total no longer shows
        // anywhere.
        compose.onAllNodesWithText("Total: 11.59").assertCountEquals(0)
    }

    @Test
    fun scanExistingQueuesTheReceiptPhotoOnly() {
        scanExisting()
        // Both rows are checked, but only the receipt is queued.
        compose.onNodeWithText("Existing-photo scan complete: 2 checked, 1 receipt candidates queued.").assertExists()
        val item = ReceiptQueue.list(app).single()
        assertEquals(media.receipt.toString(), item.uri)
        // The score is shown as a truncated percentage, so 0.874 becomes 87%.
        compose.onNodeWithText("11.59 · score ${(item.score * 100).toInt()}% · queued").assertExists()
    }

    @Test
    fun sendUploadsThroughThePairedServerAndShowsAFailedUploadOnTheItem() {
        // Each test gets a fresh server. It is stopped in finally, so a failed assertion does not
        // leave it running.
        val server = PhoneBridgeServerStub().start()
        try {
            val deviceId = server.pairDevice()
            // The pairing is stored directly. The click then turns on the server route, without
            // which Send refuses.
            RelayPrefs.savePair(app, server.url, deviceId, server.token(deviceId))
            click("PhoneBridge server")
            scanExisting()
            click("Send")
            awaitText("Receipt uploaded")
            val item = ReceiptQueue.list(app).single()
            val uploaded = server.receipts(deviceId).single()
            // After the upload the item is in state sent and keeps the receipt_id the server
            // assigned.
            assertEquals("sent" to uploaded.getString("receipt_id"), item.state to item.serverReceiptId)
            assertEquals(item.sha256, uploaded.getString("image_sha256"))
            assertEquals("11.59", uploaded.getString("total"))
            // Only the server route was on, so routes lists just server.
            assertEquals("[\"server\"]", uploaded.getJSONArray("routes").toString())

            // The next receipts request gets a 503, so the second Send must leave the item failed.
            server.failNext("receipts", 503)
            click("Send")
            awaitText("HTTP 503")
            // Shown both as the status and under the item.
            compose.onAllNodesWithText("HTTP 503", substring = true).assertCountEquals(2)
            assertEquals("failed", ReceiptQueue.list(app).single().state)
        } finally {
            server.stop()
        }
    }

    @Test
    fun chatGptSharesImageAndOcrTextIgnoreHidesAndTogglesPersist() {
        scanExisting()
        click("ChatGPT")
        // The ChatGPT button starts a chooser, and the actual share intent travels as its
        // EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(media.receipt, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The OCR text is sent along with the image.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("TOTAL"))

        click("Ignore")
        // An ignored item no longer offers Send.
        compose.onAllNodesWithText("Send").assertCountEquals(0)
        assertEquals("ignored", ReceiptQueue.list(app).single().state)

        // Each switch label is paired with the ReceiptPrefs getter it writes. Clicking must invert
        // the stored value, whatever its starting value.
        listOf<Pair<String, (Application) -> Boolean>>(
            "Watch new photos" to ReceiptPrefs::watchEnabled, "Send automatically" to ReceiptPrefs::autoSend,
            "PhoneBridge server" to ReceiptPrefs::routeServer, "Desktop" to ReceiptPrefs::routeDesktop,
            "rsync" to ReceiptPrefs::routeRsync, "Webhook" to ReceiptPrefs::routeWebhook,
        ).forEach { (label, stored) ->
            val before = stored(app)
            click(label)
            // The label is the assertion message, so a failure names the switch that did not
            // persist.
            assertEquals(label, !before, stored(app))
        }
    }

    @Test
    fun watchingScansAndQueuesANewPhoto() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Opening the activity is expected to have scheduled exactly one job, triggered by changes
        // under the external images uri.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scheduler.allPendingJobs.single().triggerContentUris!!.single().uri)
        // Adds row 3, a new receipt picture dated after the two rows present when watching
        // started.
        val added = media.add("IMG_0003.png", media.draw("new.png", true))

        val service = Robolectric.setupService(ReceiptWatchJobService::class.java)
        // The service never reads its parameters.
        service.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain()))
        // Waits for the service to report the job finished rather than for any text.
        compose.waitUntil(60_000) { shadowOf(service).isJobFinished }
        // Photos that were there when watching started are left to "Scan existing photos".
        assertEquals(listOf(added.lastPathSegment), ReceiptQueue.list(app).map { it.mediaId })

        // Turning watching off must cancel the scheduled job.
        click("Watch new photos")
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }

    @Test
    fun receiptsStayLocalWithoutDestinationReadableImageOrPhotoAccess() {
        scanExisting()
        // No route is on here, so Send refuses and the item stays queued.
        click("Send")
        awaitText("Choose at least one destination first.")
        assertEquals("queued", ReceiptQueue.list(app).single().state)

        // Row 99 does not exist in the media provider, so reading it fails and the queue keeps its
        // single item.
        pick(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"))
        awaitText("OCR could not read this image")
        assertEquals(1, ReceiptQueue.list(app).size)

        // With photo access revoked, reconcile must drop the watch job, and a scan then checks no
        // photos at all.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        ReceiptWatcher.reconcile(app)
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.isEmpty())
        scanExisting()
        compose.onNodeWithText("Existing-photo scan complete: 0 checked, 0 receipt candidates queued.").assertExists()
    }
}
