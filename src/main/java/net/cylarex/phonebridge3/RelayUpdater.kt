/*
 * Checks an update server for a newer build of this app, downloads and verifies the APK, and hands
 * it to the system installer. check fetches the server's update info and compares its version code
 * with the installed one. checkAndInstall runs under a mutex: it downloads into the cache,
 * verifies the SHA-256, records the file as the pending update and then calls launchPending. If
 * installs from unknown sources are not allowed, launchPending opens that settings screen and
 * keeps the pending file. resumePending can then reopen the installer later, limited by a
 * per-version cooldown.
 */
package net.cylarex.phonebridge3

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object RelayUpdater {
    private val updateMutex = Mutex()
    /**
     * 10 * 60 * 1000 = 600000 ms, so the same version's installer is not reopened by resumePending
     * within ten minutes.
     */
    private const val INSTALLER_REOPEN_COOLDOWN_MS = 10 * 60 * 1000L

    suspend fun check(context: Context): JSONObject = withContext(Dispatchers.IO) {
        val base = RelayPrefs.updateServer(context)
        val profile = RelayPrefs.updateProfile(context)
            ?: error("Update server is not paired. Add that PhoneBridge server first or clear Update server URL to use the active server.")
        val deviceId = profile.deviceId
        val info = RelayHttp.getFromBase(
            context = context,
            base = base,
            path = "/api/device/$deviceId/update-info",
            token = profile.token
        )
        info.put("update_server", base)
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        info.put("installed_version_code", installed)
        // True only when the server says available and its version code is strictly greater;
        // server 42 with installed 42 gives false.
        info.put("update_available", info.optBoolean("available") && info.optLong("version_code") > installed)
        info
    }

    /**
     * Concurrent calls run one after another, so two downloads never write the same target file at
     * once.
     */
    suspend fun checkAndInstall(context: Context): JSONObject = updateMutex.withLock {
        withContext(Dispatchers.IO) {
            val info = check(context)
            if (!info.optBoolean("update_available")) {
                return@withContext info.put("status", "up_to_date")
            }

            val versionCode = info.optLong("version_code")
            val apkPath = info.getString("apk_path")
            val expectedSha = info.getString("sha256").lowercase(Locale.ROOT)
            // A missing or zero size is passed as null rather than 0.
            val expectedSize = info.optLong("size").takeIf { it > 0 }
            val versionName = info.optString("version_name", info.optString("version_code"))

            val updateDir = File(context.cacheDir, "phonebridge-updates").apply { mkdirs() }
            // resumePending parses the version code back out of this exact name pattern, so
            // changing it disables the cooldown.
            val target = File(updateDir, "phonebridge-$versionCode.apk")

            // Prefers the base that check actually queried over the current preference.
            val updateServer = info.optString("update_server", RelayPrefs.updateServer(context))
            val updateProfile = RelayPrefs.updateProfile(context)
            val actualSha = RelayHttp.downloadFromBase(
                context = context,
                base = updateServer,
                path = apkPath,
                destination = target,
                token = updateProfile?.token.orEmpty(),
                expectedSize = expectedSize
            ).lowercase(Locale.ROOT)

            // A mismatched file is deleted before throwing, so it is never recorded as pending.
            if (actualSha != expectedSha) {
                target.delete()
                error("Update SHA-256 mismatch")
            }

            // Recorded before launching, so a failed launch or a trip through the permission
            // screen can be retried by resumePending.
            RelayPrefs.setPendingUpdate(context, target.absolutePath, versionName)

            // Sampled here because launchPending returns true when it only opens the permission
            // settings; this flag tells the two outcomes apart in the status.
            val needsUnknownSourcePermission = !context.packageManager.canRequestPackageInstalls()
            val launched = withContext(Dispatchers.Main) {
                launchPending(context, versionCode)
            }
            info
                .put(
                    "status",
                    when {
                        !launched -> "installer_not_opened"
                        needsUnknownSourcePermission -> "install_permission_opened"
                        else -> "installer_opened"
                    }
                )
                .put("downloaded", true)
                .put("path", target.absolutePath)
        }
    }
    /**
     * Returns false when nothing is pending, when the file is gone (pending is cleared) or when
     * the cooldown applies.
     */
    fun resumePending(context: Context): Boolean {
        val path = RelayPrefs.pendingUpdatePath(context)
        if (path.isBlank()) return false
        if (!File(path).isFile) {
            RelayPrefs.clearPendingUpdate(context)
            return false
        }

        // "phonebridge-42.apk" gives 42; an unparseable name gives 0, which skips the cooldown
        // check.
        val fileVersionCode = File(path).name
            .substringAfter("phonebridge-")
            .substringBefore(".apk")
            .toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        if (
            fileVersionCode > 0 &&
            RelayPrefs.lastInstallerVersionCode(context) == fileVersionCode &&
            now - RelayPrefs.lastInstallerOpenedAt(context) < INSTALLER_REOPEN_COOLDOWN_MS
        ) {
            return false
        }

        return launchPending(context, fileVersionCode)
    }

    /**
     * Locks on the RelayUpdater object, separate from updateMutex, so overlapping launches from
     * checkAndInstall and resumePending do not interleave.
     */
    @Synchronized
    fun launchPending(context: Context, versionCode: Long = 0): Boolean {
        val path = RelayPrefs.pendingUpdatePath(context)
        if (path.isBlank()) return false
        val apk = File(path)
        if (!apk.isFile) {
            RelayPrefs.clearPendingUpdate(context)
            return false
        }

        // The pending file is kept here, so a later resumePending can open the installer once
        // permission is granted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        }

        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri("PhoneBridge update", uri)
        }

        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri("PhoneBridge update", uri)
        }

        // Fall back to a plain VIEW intent when the installer action cannot be started.
        val opened = runCatching { context.startActivity(installIntent) }.isSuccess ||
            runCatching { context.startActivity(viewIntent) }.isSuccess
        // Neither intent started; the pending update stays recorded for a later retry.
        if (!opened) return false

        // Cleared only after an installer actually opened; the cooldown timestamp is stored only
        // for a positive version code.
        RelayPrefs.clearPendingUpdate(context)
        if (versionCode > 0) {
            RelayPrefs.markInstallerOpened(context, versionCode)
        }
        return true
    }
}
