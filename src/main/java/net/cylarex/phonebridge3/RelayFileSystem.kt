/*
 * Runs file commands on shared external storage for a JSON request and response bridge. run passes
 * an op name and a JSON parameter object to one handler, which returns a JSON result or throws.
 * Every op except fs.status first passes requireAccess. Each handler then resolves every client
 * path through safeFile, which keeps it under the canonical storage root. Entries are described
 * through info, and file content travels inline as Base64, capped at MAX_INLINE.
 */
package net.cylarex.phonebridge3

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object RelayFileSystem {
    /**
     * Inline transfer cap: 8 * 1024 * 1024 = 8,388,608 bytes. read lets a client lower it but
     * never raise it.
     */
    private const val MAX_INLINE = 8 * 1024 * 1024

    /**
     * Below Android 11 (R) this is always true; from R on it reflects the all-files-access grant.
     */
    fun hasAllFilesAccess(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            Environment.isExternalStorageManager()

    fun status(): JSONObject {
        val root = root()
        return JSONObject()
            .put("granted", hasAllFilesAccess())
            .put("root", root.path)
            .put("downloads", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path)
            .put("documents", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path)
            .put("pictures", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path)
            .put("free_bytes", root.usableSpace)
            .put("total_bytes", root.totalSpace)
            .put("sdk", Build.VERSION.SDK_INT)
    }

    fun run(context: Context, op: String, p: JSONObject): JSONObject {
        // fs.status answers before the access check, so a client can learn whether access is
        // granted without holding it.
        if (op == "fs.status") return status()
        requireAccess()
        return when (op) {
            "fs.list" -> list(p)
            "fs.mkdir" -> mkdir(p)
            "fs.delete" -> delete(p)
            "fs.rename", "fs.move" -> move(p)
            "fs.read" -> read(p)
            "fs.write" -> write(p)
            else -> throw IllegalArgumentException("Unsupported filesystem command: $op")
        }
    }

    private fun requireAccess() {
        if (!hasAllFilesAccess()) throw SecurityException("PhoneBridge All files access is not granted")
    }

    private fun root(): File = Environment.getExternalStorageDirectory()?.canonicalFile ?: throw IOException("Shared storage unavailable")
    // Resolves a client path and rejects anything that escapes shared storage after canonicalisation.
    private fun safeFile(raw: String?): File {
        val root = root()
        // A blank path or "/" means the root, an absolute path is taken as given, and a relative
        // one is joined to the root, so "Download/a.txt" becomes root/Download/a.txt.
        val requested = if (raw.isNullOrBlank() || raw == "/") root else if (raw.startsWith("/")) File(raw) else File(root, raw)
        val canonical = requested.canonicalFile
        // Canonicalisation resolves ".." and symlinks before the prefix test. Appending the
        // separator stops a sibling whose name merely starts with the root's name from passing.
        if (canonical.path != root.path && !canonical.path.startsWith(root.path + File.separator)) throw SecurityException("Path is outside shared storage")
        return canonical
    }

    /**
     * size is 0 for anything that is not a file. mime is added only for files, taken from the
     * lowercased extension with application/octet-stream as the fallback.
     */
    private fun info(f: File): JSONObject = JSONObject()
        .put("name", f.name.ifBlank { f.path })
        .put("path", f.canonicalPath)
        .put("directory", f.isDirectory)
        .put("file", f.isFile)
        .put("size", if (f.isFile) f.length() else 0L)
        .put("modified", f.lastModified())
        .put("readable", f.canRead())
        .put("writable", f.canWrite())
        .also { if (f.isFile) it.put("mime", MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "application/octet-stream") }

    private fun list(p: JSONObject): JSONObject {
        val f = safeFile(p.optString("path", ""))
        if (!f.exists()) throw IOException("Path does not exist")
        // A plain file comes back as a single item, with no parent, count or truncated fields.
        if (!f.isDirectory) return JSONObject().put("path", f.canonicalPath).put("items", JSONArray().put(info(f)))
        // Folders sort before files, then names sort case-insensitively. A null listing raises an
        // error.
        val entries = f.listFiles()?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })) ?: throw IOException("Cannot read directory")
        // With 2,500 entries and the default limit of 500, items holds 500, count is 2500 and
        // truncated is true.
        val limit = p.optInt("limit", 500).coerceIn(1, 2000)
        val arr = JSONArray(); entries.take(limit).forEach { arr.put(info(it)) }
        return JSONObject().put("path", f.canonicalPath).put("parent", if (f == root()) JSONObject.NULL else f.parentFile?.canonicalPath).put("items", arr).put("count", entries.size).put("truncated", entries.size > limit)
    }

    private fun mkdir(p: JSONObject): JSONObject { val f = safeFile(p.getString("path")); if (!f.isDirectory && !f.mkdirs()) throw IOException("Could not create folder"); return JSONObject().put("created", true).put("item", info(f)) }
    /**
     * Children are deleted before their folder. The first failure stops the walk, and anything
     * already deleted stays deleted.
     */
    private fun deleteTree(f: File): Boolean { if (f.isDirectory) f.listFiles()?.forEach { if (!deleteTree(it)) return false }; return f.delete() }
    private fun delete(p: JSONObject): JSONObject {
        val f = safeFile(p.getString("path")); if (f == root()) throw SecurityException("Cannot delete shared-storage root")
        // A missing path counts as deleted, so repeating a delete does not fail.
        if (!f.exists()) return JSONObject().put("deleted", true).put("missing", true)
        // Non-empty folders need recursive=true; files and empty folders do not.
        if (f.isDirectory && !p.optBoolean("recursive", false) && (f.listFiles()?.isNotEmpty() == true)) throw IOException("Folder is not empty; recursive=true required")
        if (!deleteTree(f)) throw IOException("Delete failed"); return JSONObject().put("deleted", true).put("path", f.path)
    }
    private fun move(p: JSONObject): JSONObject {
        val from = safeFile(p.getString("from")); val to = safeFile(p.getString("to")); val overwrite = p.optBoolean("overwrite", false)
        if (!from.exists()) throw IOException("Source does not exist")
        if (to.exists() && !overwrite) throw IOException("Destination already exists")
        // Replacing the source itself, or a folder holding it, would delete the source.
        if (to.exists() && (from.startsWith(to) || to.startsWith(from))) throw IOException("Destination overlaps the source")
        // The destination is removed before renameTo, so if the rename then fails, the destination
        // is already gone.
        if (to.exists() && !deleteTree(to)) throw IOException("Could not replace destination")
        to.parentFile?.let { if (!it.isDirectory && !it.mkdirs()) throw IOException("Could not create destination folder") }
        if (!from.renameTo(to)) throw IOException("Move/rename failed"); return JSONObject().put("moved", true).put("item", info(to))
    }
    private fun read(p: JSONObject): JSONObject {
        val f = safeFile(p.getString("path")); if (!f.isFile) throw IOException("Not a file")
        // The size is checked before reading, so an oversized file is never loaded into memory.
        val cap = p.optInt("max_bytes", MAX_INLINE).coerceIn(1, MAX_INLINE); if (f.length() > cap) throw IOException("File is too large for inline transfer; max $cap bytes")
        val bytes = FileInputStream(f).use { it.readBytes() }; return JSONObject().put("item", info(f)).put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
    private fun write(p: JSONObject): JSONObject {
        val f = safeFile(p.getString("path")); val overwrite = p.optBoolean("overwrite", false)
        if (f.exists() && !overwrite) throw IOException("File exists; overwrite=true required")
        // The limit applies to the decoded bytes, which is only known after the whole string is
        // decoded.
        val bytes = Base64.decode(p.getString("base64"), Base64.DEFAULT); if (bytes.size > MAX_INLINE) throw IOException("Inline upload exceeds 8 MiB")
        f.parentFile?.let { if (!it.isDirectory && !it.mkdirs()) throw IOException("Could not create parent folder") }
        // The file is truncated and rewritten, then the descriptor is synced, so the data reaches
        // storage before success is reported.
        FileOutputStream(f, false).use { it.write(bytes); it.fd.sync() }; return JSONObject().put("written", true).put("item", info(f))
    }
}
