package net.cylarex.phonebridge3

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Photo library for the receipt tests: Robolectric serves no MediaStore, so this registers a media
 * provider with image rows for pictures drawn here, a receipt photo (row 1) and a landscape (row 2),
 * and grants photo access. Needs @GraphicsMode(NATIVE) for the drawing.
 */
class ReceiptTestMedia : ExternalResource() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    lateinit var receipt: Uri
    private var added = 0

    override fun before() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        Robolectric.buildContentProvider(Provider::class.java).create("media")
        receipt = add("IMG_0001.png", draw("receipt.png", true))
        add("IMG_0002.png", draw("landscape.png", false))
    }

    /**
     * Adds a photo row the way the camera app would, one second after the previous one. Its bytes
     * are served through Robolectric's content resolver, which reads the file on each open.
     */
    fun add(name: String, file: File): Uri = app.contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.DATE_ADDED, 1_765_000_000L + (++added))
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.SIZE, file.length())
        })!!.also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }

    /** Draws a shop receipt (name, date, priced lines, TOTAL) or a landscape with a caption. */
    fun draw(name: String, receipt: Boolean): File {
        val bitmap = Bitmap.createBitmap(900, 1000, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 44f; typeface = Typeface.MONOSPACE }
        if (receipt) {
            canvas.drawColor(Color.WHITE)
            listOf("CORNER MARKET", "12/03/2026", "MILK        3.49", "BREAD       2.99", "APPLES      4.25",
                "SUBTOTAL   10.73", "TAX         0.86", "TOTAL      11.59", "VISA", "THANK YOU")
                .forEachIndexed { i, line -> canvas.drawText(line, 40f, 90f + 85f * i, paint) }
        } else {
            canvas.drawColor(Color.rgb(120, 180, 235))
            paint.color = Color.rgb(60, 140, 60); canvas.drawRect(0f, 600f, 900f, 1000f, paint)
            paint.color = Color.YELLOW; canvas.drawCircle(700f, 200f, 90f, paint)
            paint.color = Color.WHITE; canvas.drawText("Summer at the lake", 40f, 900f, paint)
        }
        return File(app.filesDir, name).also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Image rows in an in-memory table. */
    class Provider : ContentProvider() {
        private val db by lazy {
            SQLiteDatabase.create(null).apply {
                execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, date_added INTEGER, mime_type TEXT, _size INTEGER)")
            }
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            uri.lastPathSegment?.toLongOrNull()?.let { db.query("images", projection, "_id=?", arrayOf(it.toString()), null, null, null) }
                ?: db.query("images", projection, selection, args, null, null, sortOrder)

        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insertOrThrow("images", null, values))

        override fun getType(uri: Uri) = query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
