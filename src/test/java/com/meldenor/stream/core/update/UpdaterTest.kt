/*
 * Exercises the update flow against a local HTTPS MockWebServer. The real AndroidAppUpdater
 * fetches manifests and APKs through a client that trusts only the server's generated certificate,
 * and UpdaterController turns those results into UpdateStatus values. Controller tests see status
 * only after coroutines have run, either by waiting for the first value other than Checking or by
 * calling runCurrent after each call. Install is checked in two steps: first the session commit
 * and its broadcast to UpdateInstallReceiver, then how the receiver reacts to installer status
 * extras. LaunchPromptGate is tested alone, without the server.
 */
package com.meldenor.stream.core.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new test-class instance for each test method, so every test gets its own
     * server and request count.
     */
    private val server = MockWebServer()
    private lateinit var client: OkHttpClient

    @Before
    fun startHttpsServer() {
        // The certificate is issued for the canonical name of localhost, so the client's hostname
        // check passes on the URLs built by server.url.
        val cert = HeldCertificate.Builder()
            .addSubjectAlternativeName(InetAddress.getByName("localhost").canonicalHostName)
            .build()
        // TLS is set before start(), so the server speaks HTTPS from its first connection.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        server.start()
        // Only the client handed to the updater trusts the test server.
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        // The builder adds no platform roots, so this client accepts only the generated
        // certificate.
        client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
    }

    @After
    fun stopServer() = server.close()

    /**
     * The 100 and 1_000L are the version code and build epoch that the manifests in the check test
     * are compared against. The fake in the permission test reports the same pair.
     */
    private fun updater(manifestUrl: String = server.url("/manifest.json").toString()) = AndroidAppUpdater(
        context,
        UpdaterConfig(manifestUrl, PIN, 100, 1_000L, "0.1.100-beta", "Test-Updater"),
        client,
    )

    /**
     * The last lambda reports whether a stream is live. With live = true the controller stops at
     * ConfirmInstallWhileLive before installing.
     */
    private fun controller(appUpdater: AppUpdater, scope: CoroutineScope, live: Boolean = false) =
        UpdaterController(scope, appUpdater, MutableStateFlow(true), {}, "0.1.100-beta", { live })

    @Test
    fun checkComparesTheManifestWithThisBuild() = runTest {
        // This relies on check() moving status to Checking before it returns. Otherwise first
        // would return the previous result instead of waiting for the new one.
        suspend fun UpdaterController.checked(): UpdateStatus {
            check()
            return status.first { it != UpdateStatus.Checking }
        }
        val controller = controller(updater(), backgroundScope)
        // A versionCode of 101 is above this build's 100, so the whole parsed manifest comes back
        // as Available.
        server.enqueue(MockResponse(body = """{"versionCode":101,"versionName":"0.1.101-beta","apkUrl":"https://x/a.apk"}"""))
        assertEquals(
            UpdateStatus.Available(UpdateManifest(101, "0.1.101-beta", "https://x/a.apk")),
            controller.checked(),
        )
        server.enqueue(MockResponse(body = """{"versionCode":100,"apkUrl":"https://x/a.apk"}"""))
        // An equal version code with no buildEpoch counts as up to date.
        assertEquals(UpdateStatus.UpToDate, controller.checked())
        server.enqueue(MockResponse(body = """{"versionCode":100,"apkUrl":"https://x/a.apk","buildEpoch":2000}"""))
        // The version code is still equal, but buildEpoch 2000 is later than this build's 1000, so
        // the update is offered.
        assertTrue(controller.checked() is UpdateStatus.Available)
        server.enqueue(MockResponse(code = 404))
        assertEquals(UpdateStatus.Error("Update check failed (HTTP 404)."), controller.checked())
        server.enqueue(MockResponse(body = """{"versionName":"0.1.101-beta"}"""))
        // A body with no versionCode or apkUrl is reported as malformed, not as an HTTP error.
        assertEquals(UpdateStatus.Error("The update manifest is malformed."), controller.checked())

        // A cleartext manifest URL makes the updater unsupported, and check refuses it without
        // contacting the server.
        val plain = updater(manifestUrl = "http://localhost:${server.port}/manifest.json")
        assertFalse(plain.isSupported)
        assertEquals(
            UpdateStatus.Error("Refusing a non-HTTPS update manifest."),
            controller(plain, backgroundScope).checked(),
        )
        // Five queued responses and six checks: the refused cleartext check made no request.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun downloadRefusesAnApkNotSignedWithThePinnedCertificate() = runBlocking {
        val updater = updater()
        val manifest = UpdateManifest(101, "0.1.101-beta", server.url("/app.apk").toString())
        // An http APK URL is refused before any download starts.
        assertEquals(
            DownloadResult.Error("Refusing a non-HTTPS update URL."),
            updater.downloadAndVerify(manifest.copy(apkUrl = "http://localhost:${server.port}/app.apk")) {},
        )

        // This is the file the updater saves the download for versionCode 101 to. It is registered
        // with the shadow below and must be gone after rejection.
        val apk = File(context.cacheDir, "updates/release-101.apk")
        val otherSigner = Signature(HeldCertificate.Builder().build().certificate.encoded)
        // When Robolectric's package manager parses the archive at this path, it returns this
        // info: same package name, but signed by the freshly generated certificate.
        shadowOf(context.packageManager).setPackageArchiveInfo(
            apk.absolutePath,
            PackageInfo().apply {
                packageName = context.packageName
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(otherSigner)) }
            },
        )
        // The shadow supplies the package info, so the body never has to be a real APK.
        server.enqueue(MockResponse(body = "apk bytes"))
        val progress = mutableListOf<Float?>()
        assertEquals(
            DownloadResult.Error("Update rejected: its signature doesn't match this app."),
            updater.downloadAndVerify(manifest) { progress += it },
        )
        // Progress reaches 1f, so the whole file was downloaded before signature verification
        // rejected it.
        assertEquals(1f, progress.last())
        // A rejected download is deleted, not left in the cache.
        assertFalse(apk.exists())
    }

    @Test
    fun installCommitsASessionAndTheReceiverOpensTheConfirmation() {
        // Thirty-two zero bytes are enough for the shadow installer to accept the session.
        val apk = File(context.cacheDir, "update.apk").apply { writeBytes(ByteArray(32)) }
        runBlocking { updater().install(apk) }
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)
        // Idling the main looper delivers the session's status broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(
            shadowOf(context).broadcastIntents.any { it.component?.className == UpdateInstallReceiver::class.java.name },
        )

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // This simulates the installer reporting STATUS_PENDING_USER_ACTION with the system
        // confirmation intent in EXTRA_INTENT.
        UpdateInstallReceiver().onReceive(
            context,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        val started = shadowOf(context).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // The receiver starts the activity from a non-activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun installWaitsForPermissionAndForConsentWhileLive() = runTest {
        // Only used as an identity to compare against; the file is never created.
        val verified = File("release-101.apk")
        val fake = object : AppUpdater {
            var permitted = false
            val installed = mutableListOf<File>()
            override val currentVersionCode = 100
            override val currentBuildEpoch = 1_000L
            override val isSupported = true
            override suspend fun fetchManifest() = UpdateManifest(101, "0.1.101-beta", "https://x/a.apk")
            override suspend fun downloadAndVerify(manifest: UpdateManifest, onProgress: (Float?) -> Unit) =
                DownloadResult.Ok(verified)
            override fun canInstall() = permitted
            override fun unknownSourcesSettingsIntent() = Intent()
            override suspend fun install(apk: File) {
                installed += apk
            }
        }
        val controller = controller(fake, backgroundScope, live = true)
        // Download does nothing until a check has found an update.
        controller.download()
        runCurrent()
        assertEquals(UpdateStatus.Idle, controller.status.value) // nothing checked yet
        controller.check()
        runCurrent()
        controller.download()
        runCurrent()
        // With permitted false, the verified file waits for the unknown-sources permission instead
        // of installing.
        assertEquals(UpdateStatus.NeedsInstallPermission(verified), controller.status.value)
        // Calling again while permission is still denied keeps the same status.
        controller.onInstallPermissionMaybeGranted()
        runCurrent()
        assertEquals(UpdateStatus.NeedsInstallPermission(verified), controller.status.value)
        fake.permitted = true
        controller.onInstallPermissionMaybeGranted()
        runCurrent()
        // Once permission is granted, a live stream still holds the install for explicit consent.
        assertEquals(UpdateStatus.ConfirmInstallWhileLive(verified), controller.status.value)
        assertTrue(fake.installed.isEmpty())
        controller.confirmInstallWhileLive()
        runCurrent()
        assertEquals(UpdateStatus.Installing, controller.status.value)
        assertEquals(listOf(verified), fake.installed)

        // An abort reported to the receiver ends up as the cancelled error on this controller's
        // status.
        UpdateInstallReceiver().onReceive(
            context,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED),
        )
        runCurrent()
        assertEquals(UpdateStatus.Error("The update was cancelled."), controller.status.value)
    }

    @Test
    fun launchPromptArmsOnceAndNotOnTheUpdatesScreen() {
        // The gate arms only when auto-check is enabled and the updates screen is not showing. It
        // arms at most once, and never after the updates screen has been visited.
        val gate = LaunchPromptGate()
        assertFalse(gate.tryArm(autoCheckEnabled = true, onUpdatesScreen = true))
        assertFalse(gate.tryArm(autoCheckEnabled = false, onUpdatesScreen = false))
        assertTrue(gate.tryArm(autoCheckEnabled = true, onUpdatesScreen = false))
        assertFalse(gate.tryArm(autoCheckEnabled = true, onUpdatesScreen = false))
        val visited = LaunchPromptGate().apply { markUpdatesScreenVisited() }
        assertFalse(visited.tryArm(autoCheckEnabled = true, onUpdatesScreen = false))
    }

    private companion object {
        // The pin the app ships with; no certificate made here matches it.
        const val PIN = "57:B2:16:61:D9:B0:A4:29:97:28:79:04:EA:DB:30:FB:D3:A7:14:B3:7A:28:C5:4D:F3:A8:91:3C:BB:AB:69:F7"
    }
}
