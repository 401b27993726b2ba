/*
 * Holds one receipt as an immutable value, with media fields, a hash, a score, OCR text and a
 * state string.
 */
package net.cylarex.phonebridge3

/**
 * Generated equals, hashCode and copy use all fifteen properties, and four of them may be null.
 */
data class ReceiptItem(
    val id: String,
    val mediaId: String,
    val uri: String,
    val name: String,
    val timestampMs: Long,
    val mime: String,
    val size: Long,
    val sha256: String,
    val score: Double,
    val merchant: String?,
    val total: String?,
    val ocrText: String,
    val state: String,
    val serverReceiptId: String?,
    val lastError: String?
)
