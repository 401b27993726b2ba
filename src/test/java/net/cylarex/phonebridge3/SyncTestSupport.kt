package net.cylarex.phonebridge3

import android.Manifest
import android.app.Application
import android.app.job.JobParameters
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import stubs.PhoneBridgeServerStub

/**
 * Stands in for the phone's SMS provider ("sms") and contacts provider ("com.android.contacts") with
 * an in-memory SQLite table each, so the app's real queries, selections and sort orders run.
 */
class SyncTestProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER, seen INTEGER)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT)")
        return true
    }

    private fun table(uri: Uri) = if (uri.authority == "sms") "sms" else "data"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert(table(uri), null, values).toString()).also { context!!.contentResolver.notifyChange(uri, null) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        db.update(table(uri), values, selection, selectionArgs).also { context!!.contentResolver.notifyChange(uri, null) }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = db.delete(table(uri), selection, selectionArgs)
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install() {
            Robolectric.setupContentProvider(SyncTestProvider::class.java, "sms")
            Robolectric.setupContentProvider(SyncTestProvider::class.java, "com.android.contacts")
        }

        fun addSms(context: Context, id: Long, body: String, read: Boolean = false, thread: Long = 7, address: String = "+15550100") {
            context.contentResolver.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply {
                put("_id", id); put("thread_id", thread); put("address", address); put("body", body)
                put("date", 1_700_000_000_000L + id); put("type", Telephony.Sms.MESSAGE_TYPE_INBOX); put("read", if (read) 1 else 0)
            })
        }

        fun addContact(context: Context, contactId: Long, name: String, number: String) {
            context.contentResolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put("contact_id", contactId); put("display_name", name); put("data1", number)
            })
        }
    }
}

/**
 * The phone as the sync tests need it: SMS and contacts providers, READ_SMS, the test WorkManager, and
 * the app paired with the stand-in server the way a finished pairing leaves it. Returns the device id.
 */
fun setUpSyncTest(app: Application, stub: PhoneBridgeServerStub): String {
    SyncTestProvider.install()
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
    // Environment.isExternalStorageManager reads the first storage volume, which Robolectric lists only once added.
    ShadowEnvironment.addExternalDir("primary")
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    val id = stub.pairDevice()
    RelayPrefs.savePair(app, stub.url, id, stub.token(id))
    return id
}

fun uniqueWork(context: Context, name: String): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

/** Polls (running the main looper between polls) until [condition] holds, failing after [timeoutMs]. */
fun awaitSync(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("Timed out waiting for $what", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(25)
    }
}

/** JobParameters has no public constructor; the system builds it, so the test fills one by reflection. */
fun syncJobParameters(): JobParameters {
    val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
    val args = ctor.parameterTypes.map<Class<*>, Any?> {
        when (it) {
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Boolean::class.javaPrimitiveType -> false
            else -> null
        }
    }
    return ctor.newInstance(*args.toTypedArray()) as JobParameters
}
