/*
 * Fetches an update manifest, downloads the APK it points to, checks that the APK is this app
 * signed by the pinned certificate, and hands it to PackageInstaller. Callers go through
 * fetchManifest, then downloadAndVerify, then canInstall (or unknownSourcesSettingsIntent when
 * installs aren't allowed yet), then install with the file from DownloadResult.Ok. Every download
 * clears the cache "updates" directory, so only the latest APK is kept there. All network calls
 * share one client built on baseClient, and the version and URL values are read from config on
 * each access.
 */
package com.meldenor.stream.core.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [baseClient] supplies connection settings and trust; the timeout and the redirect rule below
 * are applied on top of it.
 */
class AndroidAppUpdater(
    private val context: Context,
    private val config: UpdaterConfig,
    baseClient: OkHttpClient = OkHttpClient(),
) : AppUpdater {

    private val pinnedCertSha256: String get() = config.certSha256
    private val manifestUrl: String get() = config.manifestUrl

    override val currentVersionCode: Int get() = config.currentVersionCode
    override val currentBuildEpoch: Long get() = config.currentBuildEpoch

    /**
     * The normalized pin must be 64 characters long, which is the length of a SHA-256 digest
     * written as hex. The manifest URL must also be HTTPS.
     */
    override val isSupported: Boolean
        get() = normalizeCertSha256(pinnedCertSha256).length == 64 && manifestUrl.startsWith("https://")

    /**
     * callTimeout limits the whole call, including reading the body, to two minutes. With
     * followSslRedirects(false), a redirect that switches between HTTPS and HTTP is not followed.
     */
    private val client: OkHttpClient = baseClient.newBuilder()
        .callTimeout(2, TimeUnit.MINUTES)
        .followSslRedirects(false)
        .build()

    override suspend fun fetchManifest(): UpdateManifest = fetchUpdateManifest(client, manifestUrl)

    /**
     * Downloads [manifest.apkUrl] to the app cache and only returns [DownloadResult.Ok] once
     * the downloaded APK is a build of this app signed with [pinnedCertSha256].
     * [onProgress] is reported in [0, 1] as a fraction of Content-Length, or null when
     * the length is unknown.
     */
    override suspend fun downloadAndVerify(
        manifest: UpdateManifest,
        onProgress: (Float?) -> Unit,
    ): DownloadResult = withContext(Dispatchers.IO) {
        // Never follow the manifest's APK pointer over plaintext.
        if (!manifest.apkUrl.startsWith("https://")) {
            return@withContext DownloadResult.Error("Refusing a non-HTTPS update URL.")
        }
        // Old files are deleted before the new download starts, so an APK from an earlier attempt
        // can't be mistaken for this one.
        val dir = File(context.cacheDir, "updates").apply {
            mkdirs()
            // Only ever keep the most recent download around.
            listFiles()?.forEach { it.delete() }
        }
        // The name comes from the manifest; for example, versionCode 57 gives release-57.apk.
        val apkFile = File(dir, "release-${manifest.versionCode}.apk")
        try {
            val request = Request.Builder()
                .url(manifest.apkUrl)
                .header(
                    "User-Agent",
                    "${config.userAgentProduct}/${lastVersionSegment(config.currentVersionName)} " +
                        "(Android ${Build.VERSION.RELEASE})",
                )
                .header("Referer", "android-app://${context.packageName}")
                .build()
            // use closes the response on every exit, including the early returns inside this
            // block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext DownloadResult.Error("Download failed (HTTP ${response.code}).")
                }
                val body = response.body
                // contentLength is -1 when the server sends no length. In that case the size check
                // below passes, and progress is reported as null.
                val totalBytes = body.contentLength()
                if (totalBytes > MAX_APK_BYTES) {
                    apkFile.delete()
                    return@withContext DownloadResult.Error(
                        "Update is unexpectedly large; refusing to download.",
                    )
                }
                body.byteStream().use { input ->
                    FileOutputStream(apkFile).use { out ->
                        val buffer = ByteArray(64 * 1024)
                        var downloaded = 0L
                        while (true) {
                            // Cancellation is only checked between reads. A read that is blocked
                            // is bounded only by the call timeout.
                            if (!currentCoroutineContext().isActive) {
                                apkFile.delete()
                                return@withContext DownloadResult.Cancelled
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            downloaded += read
                            // Hard ceiling even when Content-Length was absent/lying.
                            // totalBytes is always a hint you can't fully trust.
                            if (downloaded > MAX_APK_BYTES) {
                                apkFile.delete()
                                return@withContext DownloadResult.Error(
                                    "Update exceeded the maximum size; download aborted.",
                                )
                            }
                            // For example, 10 MiB read of a declared 40 MiB gives 0.25. coerceIn
                            // keeps the value at 1 if more bytes arrive than were declared.
                            onProgress(
                                if (totalBytes > 0) (downloaded.toFloat() / totalBytes).coerceIn(0f, 1f)
                                else null,
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure during the request or the file write removes the partial file, so it is
            // never verified or installed.
            apkFile.delete()
            return@withContext DownloadResult.Error("Download failed.")
        }

        // Verification runs only after the output stream has closed. The archive's package name
        // and signing certificates are read straight from the file.
        val packageInfo = context.packageManager.getPackageArchiveInfo(
            apkFile.absolutePath,
            android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES,
        )
        if (packageInfo == null || packageInfo.packageName != context.packageName) {
            apkFile.delete()
            return@withContext DownloadResult.Error("Update rejected: it isn't a build of this app.")
        }
        // Only the first certificate in apkContentsSigners is compared. If there is no signing
        // info or no signer, the result is null and the update is rejected.
        val sigHex = signingCertSha256(packageInfo)
        if (sigHex == null || !certSha256Matches(pinnedCertSha256, sigHex)) {
            apkFile.delete()
            return@withContext DownloadResult.Error(
                "Update rejected: its signature doesn't match this app.",
            )
        }
        DownloadResult.Ok(apkFile)
    }

    private fun signingCertSha256(packageInfo: android.content.pm.PackageInfo): String? {
        val signingInfo = packageInfo.signingInfo ?: return null
        val certBytes = signingInfo.apkContentsSigners?.firstOrNull()?.toByteArray() ?: return null
        return sha256Hex(certBytes)
    }

    override fun canInstall(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    override fun unknownSourcesSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${context.packageName}"))

    /**
     * Installs [apk] through a PackageInstaller session. The commit result is delivered
     * to [UpdateInstallReceiver]; the session is abandoned if anything fails before then.
     */
    override suspend fun install(apk: File) = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        // MODE_FULL_INSTALL replaces the whole existing package with the written APK.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                FileInputStream(apk).use { input ->
                    session.openWrite("update.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        // fsync makes sure the written bytes are persisted before the session is
                        // committed.
                        session.fsync(out)
                    }
                }
                val receiverIntent = Intent(context, UpdateInstallReceiver::class.java)
                    .setPackage(context.packageName)
                // FLAG_MUTABLE is used on Android 12 and later so the installer can add its status
                // extras to the broadcast intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code gives each session its own PendingIntent.
                // Otherwise FLAG_UPDATE_CURRENT would overwrite a PendingIntent from another
                // session.
                val pendingIntent = PendingIntent.getBroadcast(context, sessionId, receiverIntent, flags)
                session.commit(pendingIntent.intentSender)
            }
        } catch (t: Throwable) {
            // Abandoning the session releases it, and the original error is rethrown to the
            // caller.
            try {
                installer.abandonSession(sessionId)
            } catch (ignored: Throwable) {
                // Best-effort cleanup; the original error is what matters.
            }
            throw t
        }
    }

    /**
     * 400L * 1024 * 1024 = 419,430,400 bytes. It applies both to the declared length and to the
     * bytes actually read.
     */
    private companion object {
        // Hard ceiling on the size of a downloaded update APK.
        const val MAX_APK_BYTES = 400L * 1024 * 1024
    }
}
