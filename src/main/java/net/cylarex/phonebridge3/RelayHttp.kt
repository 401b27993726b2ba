/*
 * Sends JSON and streaming HTTP requests to the relay server and downloads files from it while
 * hashing them with SHA-256. Every public call builds its request through connection, which picks
 * the base URL and bearer token from RelayPrefs unless a base and token are passed in. Results
 * then go through responseJson or downloadResponse, which read the status and throw IOException on
 * any non-2xx code. Both disconnect in a finally block, so each connection serves a single
 * request.
 */
package net.cylarex.phonebridge3

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object RelayHttp {
    private const val USER_AGENT = "PhoneBridge/0.8.8"

    private fun connection(context: Context, path: String, method: String, auth: Boolean, readTimeoutMs: Int, baseOverride: String? = null, tokenOverride: String? = null): HttpURLConnection {
        val base = baseOverride?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: RelayPrefs.base(context)
        val target = if (path.startsWith("http://") || path.startsWith("https://")) path else base + path
        val c = URL(target).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15_000
        c.readTimeout = readTimeoutMs
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", USER_AGENT)
        // A non-null tokenOverride replaces the stored token even when it is empty, and a blank
        // token means no Authorization header is sent.
        val token = tokenOverride ?: RelayPrefs.token(context)
        if (auth && token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    fun get(context: Context, path: String, auth: Boolean = true, readTimeoutMs: Int = 45_000): JSONObject =
        responseJson(connection(context, path, "GET", auth, readTimeoutMs))

    /**
     * Authentication is switched on only when the given token is non-blank.
     */
    fun getFromBase(
        context: Context,
        base: String,
        path: String,
        token: String,
        readTimeoutMs: Int = 45_000,
    ): JSONObject =
        responseJson(connection(context, path, "GET", token.isNotBlank(), readTimeoutMs, base, token))

    fun post(context: Context, path: String, body: JSONObject, auth: Boolean = true, readTimeoutMs: Int = 45_000): JSONObject {
        val c = connection(context, path, "POST", auth, readTimeoutMs)
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The body must be written before responseJson asks for the status code, because reading
        // the response sends the request.
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        return responseJson(c)
    }

    @Throws(IOException::class)
    fun postStream(
        context: Context,
        path: String,
        input: InputStream,
        size: Long,
        contentType: String = "application/octet-stream",
        auth: Boolean = true,
        readTimeoutMs: Int = 180_000,
        onProgress: ((sent: Long, total: Long) -> Unit)? = null,
    ): JSONObject {
        val c = connection(context, path, "POST", auth, readTimeoutMs)
        c.doOutput = true
        c.setRequestProperty("Content-Type", contentType)
        // Fixed-length mode streams the body and requires exactly size bytes; a size of zero or
        // below leaves the connection in its default mode.
        if (size > 0) c.setFixedLengthStreamingMode(size)
        var sent = 0L
        try {
            c.outputStream.use { out ->
                input.use {
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val read = it.read(buffer)
                        // End of stream returns -1; a zero-length read is also treated as the end.
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        sent += read
                        // The total is passed through unchanged, so when size is zero or below,
                        // progress reports a total that is not the real length.
                        onProgress?.invoke(sent, size)
                    }
                    out.flush()
                }
            }
            // This check runs after the streams are closed and before any response is read, so a
            // short input fails the upload.
            if (size > 0 && sent != size) throw IOException("Upload size mismatch: sent $sent expected $size")
            return responseJson(c)
        } catch (e: Throwable) {
            c.disconnect()
            throw e
        }
    }

    private fun responseJson(c: HttpURLConnection): JSONObject = try {
        val code = c.responseCode
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        // A missing error stream gives empty text rather than an exception.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (code !in 200..299) throw IOException("HTTP $code ${text.take(500)}")
        // A blank 2xx body becomes an empty JSONObject, and text that is not JSON makes the
        // JSONObject constructor throw.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
        c.disconnect()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun download(context: Context, path: String, destination: File, expectedSize: Long? = null): String =
        downloadResponse(connection(context, path, "GET", true, 120_000), destination, expectedSize)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadFromBase(
        context: Context,
        base: String,
        path: String,
        destination: File,
        token: String,
        expectedSize: Long? = null,
    ): String =
        downloadResponse(
            connection(context, path, "GET", token.isNotBlank(), 120_000, base, token),
            destination,
            expectedSize,
        )

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun downloadResponse(c: HttpURLConnection, destination: File, expectedSize: Long?): String = try {
        val code = c.responseCode
        if (code !in 200..299) {
            val text = c.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            throw IOException("HTTP $code ${text.take(500)}")
        }
        destination.parentFile?.mkdirs()
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        c.inputStream.buffered().use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    total += read
                }
                // Syncing before close puts the file contents on disk before the hash is returned.
                output.fd.sync()
            }
        }
        // A null or non-positive expectedSize skips this check; on a mismatch the written file
        // stays in place.
        if (expectedSize != null && expectedSize > 0 && total != expectedSize) {
            throw IOException("Update size mismatch: got $total expected $expectedSize")
        }
        // Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and the result has 64
        // characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    } finally {
        c.disconnect()
    }
}
