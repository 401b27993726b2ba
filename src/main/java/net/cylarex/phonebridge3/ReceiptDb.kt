package net.cylarex.phonebridge3

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The local receipt queue ReceiptQueue reads and writes. Columns that ReceiptItem holds as
 * non-null are NOT NULL here, so a cursor read never hands it a null.
 */
class ReceiptDb(context: Context) : SQLiteOpenHelper(context, "phonebridge_receipts.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE receipts (id TEXT PRIMARY KEY, media_id TEXT NOT NULL, uri TEXT NOT NULL, " +
                "name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, mime TEXT NOT NULL, size INTEGER NOT NULL, " +
                "sha256 TEXT NOT NULL UNIQUE, score REAL NOT NULL, merchant TEXT, total TEXT, ocr_text TEXT NOT NULL, " +
                "state TEXT NOT NULL, server_receipt_id TEXT, last_error TEXT, created_at INTEGER NOT NULL, " +
                "updated_at INTEGER NOT NULL)"
        )
    }

    // Only one schema version exists so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
