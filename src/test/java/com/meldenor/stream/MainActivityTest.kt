/*
 * End-to-end Robolectric tests that launch MainActivity through ActivityScenario and drive its
 * Compose UI by visible text. Each test starts from cleared settings stores and one selected
 * profile whose RTMP URL points at a local IngestListener, so a started stream connects there and
 * the connection count shows it. Compositor state is read by reflection from the current
 * PreviewViewModel engine's renderer, and waits idle the main looper until a condition holds.
 */
package com.meldenor.stream

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.CameraFilter
import com.meldenor.stream.core.gl.setEglNoSurface
import com.meldenor.stream.core.streaming.IngestListener
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.ThemeMode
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
import org.robolectric.util.ReflectionHelpers

/** The app as MainActivity starts it, on the Hilt graph, with the stream engine's stand-in sending to a local listener. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty compose rule, since each test launches its own activity, sometimes with a custom
     * intent, instead of the rule owning one.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Opened per test instance; its port goes into the profile URL and its connections counter
     * shows whether a stream really reached it.
     */
    private val ingest = IngestListener()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() {
        setEglNoSurface()
        // Clearing both DataStores keeps one test's settings, token and profiles from leaking into
        // the next; the profile is then added and selected so the preview has a startable target.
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
        // Stops each stream before closing its scenario, so nothing keeps sending to the listener
        // that is closed right after.
        scenarios.forEach { scenario ->
            scenario.onActivity { preview(it).stopStream() }
            scenario.close()
        }
        ingest.close()
    }

    /**
     * ViewModelProvider on the activity returns the same PreviewViewModel instance its UI uses,
     * not a new one.
     */
    private fun preview(activity: MainActivity) = ViewModelProvider(activity)[PreviewViewModel::class.java]

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /**
     * Waits up to 20 seconds, idling the Robolectric main looper on each check so posted work and
     * main-dispatcher coroutines get to run.
     */
    private fun await(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    private fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun openSetting(row: String) = compose.onNode(hasText(row, substring = false)).performScrollTo().performClick()

    /** Commits the screen's [index]th slider at [value], once the slider is shown. */
    private fun slide(value: Float, index: Int = 0) {
        // Sliders are found by their SetProgress action rather than by text, hence the index on
        // screens with more than one.
        val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        await { compose.onAllNodes(sliders).fetchSemanticsNodes().size > index }
        // SetProgress takes a value in the slider's own range, so callers pass 40f for a margin
        // slider and 0.4f for an intensity.
        compose.onAllNodes(sliders)[index].performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    /** What the current compositor's renderer (the stand-in) holds in [field]; null while no engine exists. */
    private fun held(scenario: ActivityScenario<MainActivity>, field: String): Any? {
        var value: Any? = null
        scenario.onActivity { activity ->
            val engine = preview(activity).engine.value ?: return@onActivity
            // Two reflective steps: the engine's renderer field, then the named field on that
            // renderer.
            value = ReflectionHelpers.getField<Any?>(ReflectionHelpers.getField<Any>(engine, "renderer"), field)
        }
        return value
    }

    @Test
    fun startsAtThePermissionGateThenAtPreviewOnceTheCameraIsGranted() {
        val scenario = launch()
        compose.onNodeWithText("Grant camera & microphone").assertExists()
        compose.onNodeWithText("Go Live").assertDoesNotExist()
        // Granted in the system settings meanwhile: the grant is read again on resume.
        grantCamera()
        // Stepping down to STARTED and back to RESUMED is what makes ActivityScenario run onResume
        // again.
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
            // Whole-text match, so each label must be exact; performScrollTo brings lower rows
            // into view before the click.
            compose.onNode(hasText(row, substring = false)).performScrollTo().performClick()
            // The Settings title disappearing shows the row opened a separate screen.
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
        // A VIEW intent carrying an octet-stream content URI sends the activity to the backup
        // import overlay instead of the preview.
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
        // The stored auto-start token; the launch extra below is compared against it.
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
        // Lets any start the wrong token might have set off run before the state and connection
        // count are read.
        compose.waitForIdle()
        wrong.onActivity { state = preview(it).streamState.value }
        assertEquals(StreamState.Idle, state)
        // Zero connections shows no stream left the app, not only that the UI state stayed Idle.
        assertEquals(0, ingest.connections.get())

        val scenario = start(token)
        await {
            scenario.onActivity { state = preview(it).streamState.value }
            state is StreamState.Live
        }
        // Exactly one connection: the rejected launch added none and the accepted one connected
        // once.
        await { ingest.connections.get() == 1 }
    }

    @Test
    fun looksFromSettingsAndThePreviewReachEachNewCompositor() {
        grantCamera()
        var scenario = launch()
        compose.onNodeWithText("⚙").performClick()
        openSetting("Camera filters")
        compose.onNodeWithText("Wobble").performClick()
        slide(0.4f)
        back(scenario)
        openSetting("Color grading")
        compose.onNodeWithText("Cool").performClick()
        slide(0.5f)
        back(scenario)
        openSetting("Appearance")
        compose.onNodeWithText("Dark").performClick()
        back(scenario)
        back(scenario)
        // Expected renderer values: Wobble at 0.4 intensity, Cool grading at 0.5 and the dark
        // theme.
        val chosen = mapOf("filter" to CameraFilter.WOBBLE, "filterIntensity" to 0.4f, "lutIntensity" to 0.5f, "themeMode" to ThemeMode.DARK)
        // lut must also be non-null, so the wait covers the look table itself and not just its
        // intensity.
        fun holdsChosen() = held(scenario, "lut") != null && chosen.all { (field, value) -> held(scenario, field) == value }
        await(::holdsChosen)

        // Relaunched, the stored looks reach the new activity's compositor.
        scenarios.remove(scenario)
        // Removed from scenarios first so tearDown does not try to stop a stream on the closed
        // activity.
        scenario.close()
        scenario = launch()
        await(::holdsChosen)

        // A look picked on the Preview survives a trip to Settings, whose leaving releases the compositor.
        compose.onNodeWithText("✨").performClick()
        compose.onNodeWithText("Rave").performClick()
        await { held(scenario, "filter") == CameraFilter.RAVE }
        // The first tap closes the Looks panel, the second opens Settings.
        compose.onNodeWithText("⚙").performClick().performClick()
        compose.onNodeWithText("Go Live").assertDoesNotExist()
        back(scenario)
        // held reads whichever engine exists after the return, so this passes only once the new
        // compositor also has Rave.
        await { held(scenario, "filter") == CameraFilter.RAVE }
    }

    @Test
    fun pipSettingsHoldTheEdgeSpacingWhichReachesThePicture() {
        grantCamera()
        val scenario = launch()
        compose.onNodeWithText("⚙").performClick()
        openSetting("Picture-in-picture")
        compose.onNodeWithText("Corner").assertDoesNotExist()
        // The first slider sets the horizontal margin and the second the vertical, as the check
        // below expects.
        slide(40f)
        slide(60f, index = 1)
        back(scenario)
        back(scenario)
        // Compared with Int values, so the margins must reach the renderer as whole numbers 40 and
        // 60.
        await { held(scenario, "insetMarginH") == 40 && held(scenario, "insetMarginV") == 60 }
    }
}
