/*
 * Checks that UpdateViewModel.check reports an available update when the manifest offers a higher
 * versionCode than the configured one. A MockWebServer serves the manifest over HTTPS with a
 * certificate generated for the test. Only the OkHttpClient handed to AndroidAppUpdater trusts
 * that certificate. Main is swapped for a StandardTestDispatcher on runTest's scheduler, so the
 * view model's coroutines run when the test suspends. tearDown closes the server and restores
 * Main.
 */
package com.meldenor.stream.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.streaming.StreamEngine
import com.meldenor.stream.core.update.AndroidAppUpdater
import com.meldenor.stream.core.update.UpdateManifest
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.core.update.UpdaterConfig
import com.meldenor.stream.settings.AppSettingsStore
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.close()
        Dispatchers.resetMain()
    }

    @Test
    fun checkFindsANewerBuildAvailable() = runTest {
        // Set before the view model exists, so its Main-bound work queues on the test scheduler.
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        // The certificate names localhost's canonical host name, so hostname checks pass for the
        // URL the server hands out.
        val cert = HeldCertificate.Builder()
            .addSubjectAlternativeName(InetAddress.getByName("localhost").canonicalHostName)
            .build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        server.start()
        // Trusts only the generated certificate, so the updater's client accepts this server's
        // TLS.
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        val updater = AndroidAppUpdater(
            context,
            UpdaterConfig(server.url("/manifest.json").toString(), PIN, 29818082, 1_000L, "0.1.454-beta", "Test-Updater"),
            client,
        )
        // 29818083 is one above the configured 29818082, so the manifest counts as newer.
        server.enqueue(MockResponse(body = """{"versionCode":29818083,"versionName":"0.1.455-beta","apkUrl":"https://x/a.apk"}"""))

        val viewModel = UpdateViewModel(updater, AppSettingsStore(context), StreamEngine(context))
        viewModel.check()
        // Waiting past Idle and Checking suspends the test, letting the scheduler run the check
        // and fetch the queued response.
        assertEquals(
            UpdateStatus.Available(UpdateManifest(29818083, "0.1.455-beta", "https://x/a.apk")),
            viewModel.status.first { it != UpdateStatus.Idle && it != UpdateStatus.Checking },
        )
    }

    private companion object {
        const val PIN = "57:B2:16:61:D9:B0:A4:29:97:28:79:04:EA:DB:30:FB:D3:A7:14:B3:7A:28:C5:4D:F3:A8:91:3C:BB:AB:69:F7"
    }
}
