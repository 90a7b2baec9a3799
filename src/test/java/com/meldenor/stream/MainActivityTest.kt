package com.meldenor.stream

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.setEglNoSurface
import com.meldenor.stream.core.streaming.IngestListener
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.appSettingsDataStore
import com.meldenor.stream.settings.streamSettingsDataStore
import com.meldenor.stream.ui.PreviewViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as MainActivity starts it, on the Hilt graph, with the stream engine's stand-in sending to a local listener. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val ingest = IngestListener()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() {
        setEglNoSurface()
        runBlocking {
            app.appSettingsDataStore.edit { it.clear() }
            app.streamSettingsDataStore.edit { it.clear() }
            val profiles = StreamSettingsStore(app)
            val profile = profiles.addProfile("Cam", StreamSettings(url = "rtmp://127.0.0.1:${ingest.port}/live", streamKey = "k"))
            profiles.selectProfile(profile.id)
        }
    }

    @After
    fun tearDown() {
        scenarios.forEach { scenario ->
            scenario.onActivity { preview(it).stopStream() }
            scenario.close()
        }
        ingest.close()
    }

    private fun preview(activity: MainActivity) = ViewModelProvider(activity)[PreviewViewModel::class.java]

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    private fun await(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    @Test
    fun startsAtThePermissionGateThenAtPreviewOnceTheCameraIsGranted() {
        val scenario = launch()
        compose.onNodeWithText("Grant camera & microphone").assertExists()
        compose.onNodeWithText("Go Live").assertDoesNotExist()
        // Granted in the system settings meanwhile: the grant is read again on resume.
        grantCamera()
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Go Live").assertExists()
    }

    @Test
    fun settingsOpensEachScreenAndBackReturns() {
        grantCamera()
        val scenario = launch()
        compose.onNodeWithText("⚙").performClick()
        val rows = listOf(
            "Stream profiles", "Adaptive bitrate", "Appearance", "Display", "Stats/Info Panel", "Picture-in-picture",
            "Color grading", "Camera filters", "Chat", "Web overlays", "Backup & restore", "App updates", "Open source licenses",
        )
        for (row in rows) {
            compose.onNode(hasText(row, substring = false)).performScrollTo().performClick()
            compose.onNodeWithText("Settings").assertDoesNotExist()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Settings").assertExists()
        }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Go Live").assertExists()
    }

    @Test
    fun anOpenedBackupFileShowsTheImportOverlay() {
        grantCamera()
        launch(
            Intent(Intent.ACTION_VIEW).setClass(app, MainActivity::class.java)
                .setDataAndType(Uri.parse("content://backups/meldenor-stream-backup.bin"), "application/octet-stream"),
        )
        compose.onNodeWithText("Backup password").assertExists()
        compose.onNodeWithText("Go Live").assertDoesNotExist()
    }

    @Test
    fun notificationStartWithTheStoredTokenStartsAStreamAndAWrongTokenDoesNot() {
        grantCamera()
        val token = AppSettingsStore(app).autoStartTokenBlocking()
        fun start(with: String) = launch(
            Intent(app, MainActivity::class.java).putExtra("com.meldenor.stream.extra.AUTO_START_STREAM", with),
        )
        var state: StreamState? = null
        val wrong = start("not-$token")
        // Once the profile is loaded, a request would have started the stream.
        await {
            var startable = false
            wrong.onActivity { startable = preview(it).streamSettings.value.isStartable() }
            startable
        }
        compose.waitForIdle()
        wrong.onActivity { state = preview(it).streamState.value }
        assertEquals(StreamState.Idle, state)
        assertEquals(0, ingest.connections.get())

        val scenario = start(token)
        await {
            scenario.onActivity { state = preview(it).streamState.value }
            state is StreamState.Live
        }
        await { ingest.connections.get() == 1 }
    }
}
