/*
 * Drives the settings screens through Compose under Robolectric and checks that each edit lands in
 * AppSettingsStore or StreamSettingsStore. Both preference DataStores are emptied and fresh store
 * objects are built before every test, so each starts from defaults. Writes finish off the test
 * thread, so assertions on stored values or on text that follows a write poll through `await`,
 * which alternates compose idling, main-looper idling and short sleeps. A rule ordered ahead of
 * the compose rule registers ComponentActivity with a launcher filter in the package manager, so
 * the compose rule can start it.
 */
package com.meldenor.stream.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.CameraFilter
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.VideoCodec
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.BorderMode
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.ThemeMode
import com.meldenor.stream.settings.appSettingsDataStore
import com.meldenor.stream.settings.streamSettingsDataStore
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /** The manifest declares no ComponentActivity for the compose rule to host its content in: register one first. */
    @get:Rule(order = 0)
    val hostActivity = TestRule { base, _ ->
        val app: Context = ApplicationProvider.getApplicationContext()
        // Registration happens when the rule is applied, before the compose rule (order 1)
        // launches its activity; the statement is returned unchanged.
        val host = ComponentName(app, ComponentActivity::class.java)
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(host)
            addIntentFilterForActivity(host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        base
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var store: AppSettingsStore
    private lateinit var profiles: StreamSettingsStore

    @Before
    fun setUp() = runBlocking {
        // Emptied before the store objects are built, so no value from an earlier test is read
        // back.
        context.appSettingsDataStore.edit { it.clear() }
        context.streamSettingsDataStore.edit { it.clear() }
        store = AppSettingsStore(context)
        profiles = StreamSettingsStore(context)
    }

    /**
     * Store writes finish on DataStore's own threads and reach the screen through the main looper:
     * idle it and give them time until [done].
     */
    private fun await(done: () -> Boolean) {
        // 100 rounds with a 50 ms sleep each give roughly the 5 s the failure message states, plus
        // idling time.
        repeat(100) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("condition not met within 5 s")
    }

    /**
     * Reads the current value by taking the flow's first emission, blocking the test thread.
     */
    private fun <T> stored(flow: Flow<T>): T = runBlocking { flow.first() }

    private fun <T> awaitStored(flow: Flow<T>, expected: T) = await { stored(flow) == expected }

    /**
     * Unlike assertExists, this retries until at least one node with the text is in the tree.
     */
    private fun awaitText(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun streamProfileNeedsADestinationThenIsKept() {
        val viewModel = StreamSettingsViewModel(profiles)
        compose.setContent { StreamSettingsScreen(onBack = {}, viewModel = viewModel) }
        compose.onNodeWithText("Add profile").performClick()
        compose.onNodeWithText("Profile name").performTextInput("Main")
        // Saving with no URL is refused and shows the destination error.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Enter the destination URL.").assertExists()

        compose.onNodeWithText("Destination URL").performTextInput("rtmp://ingest.example/live")
        compose.onNodeWithText("Stream key").performTextInput("sk_123")
        compose.onNodeWithText("H265").performScrollTo().performClick()
        // The 720p chip sets width 1280 and height 720, as the expected settings below show.
        compose.onNodeWithText("720p").performScrollTo().performClick()
        compose.onNodeWithText("Video bitrate (kbps)").performTextReplacement("4500")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Waits for the list to be non-empty first, so single() below reads a finished write.
        await { stored(profiles.profiles).isNotEmpty() }
        val saved = stored(profiles.profiles).single()
        assertEquals("Main", saved.name)
        assertEquals(
            StreamSettings(url = "rtmp://ingest.example/live", streamKey = "sk_123", codec = VideoCodec.H265, width = 1280, height = 720, videoBitrateKbps = 4500),
            saved.settings,
        )

        // The protocol chip rewrites the scheme; a profile is removed from the list.
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("SRT").performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Use rtmp://host/app, rtmps://host/app or srt://host:port.").assertExists()
        // Cancel leaves the stored profile as it was; Remove then deletes it, leaving the list
        // empty.
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.onNodeWithText("Remove").performClick()
        awaitStored(profiles.profiles, emptyList())
    }

    @Test
    fun appearanceKeepsThemeAndBorder() {
        val viewModel = ThemeViewModel(store)
        compose.setContent { AppearanceScreen(onBack = {}, viewModel = viewModel) }
        compose.onNodeWithText("Dark").performClick()
        awaitStored(store.themeMode, ThemeMode.DARK)
        // The synchronous mirror is written once the DataStore edit has returned.
        await { store.themeModeBlocking() == ThemeMode.DARK }
        // "Solid" is the accent's chip first, the border's second.
        compose.onAllNodesWithText("Solid")[1].performScrollTo().performClick()
        // The border mode is polled from the stored style object, not from its own flow.
        await { stored(store.borderStyle).mode == BorderMode.SOLID }
    }

    @Test
    fun displaySettingsAreKept() {
        val viewModel = DisplaySettingsViewModel(store)
        compose.setContent { DisplaySettingsScreen(onBack = {}, viewModel = viewModel) }
        // The toggle starts from the cleared default and is expected to store true.
        compose.onNodeWithText("Video stabilization").performClick()
        awaitStored(store.videoStabilization, true)
        compose.onNodeWithText("Privacy message").performTextReplacement("Back soon")
        // The message is stored only on "Save message", not while typing.
        compose.onNodeWithText("Save message").performScrollTo().performClick()
        awaitStored(store.privacyText, "Back soon")
    }

    @Test
    fun statsAndCameraFilterScreensKeepTheirValues() {
        // Compose state switches one setContent between the two screens; writing it below
        // recomposes to the filter screen.
        var screen by mutableIntStateOf(1)
        val stats = StatsInfoPanelSettingsViewModel(store)
        val filters = CameraFilterViewModel(store)
        compose.setContent {
            when (screen) {
                1 -> StatsInfoPanelSettingsScreen(onBack = {}, viewModel = stats)
                else -> CameraFilterSettingsScreen(onBack = {}, viewModel = filters)
            }
        }
        // The battery row is expected on after the clear, so a click stores false.
        compose.onNodeWithText("Battery").performClick()
        awaitStored(store.showBatteryStats, false)

        screen = 2
        compose.onNodeWithText("Rave").performClick()
        await { stored(store.filterSelection).filter == CameraFilter.RAVE }
        // The intensity control is only looked for once a filter is selected.
        awaitText("Intensity")
    }

    @Test
    fun adaptiveBitrateFloorIsApplied() {
        val viewModel = AdaptiveBitrateViewModel(store, profiles)
        compose.setContent { AdaptiveBitrateSettingsScreen(onBack = {}, viewModel = viewModel) }
        // The floor is stored only when Apply is pressed.
        compose.onNodeWithText("Floor (kbps)").performTextReplacement("1200")
        compose.onNodeWithText("Apply").performScrollTo().performClick()
        awaitStored(store.adaptiveMinKbps, 1200)
    }

    @Test
    fun colorGradeKeepsPresetsAndImportsOnlyALut() {
        val viewModel = ColorGradeViewModel(context, store, CompositorEngineHolder())
        compose.setContent { ColorGradeSettingsScreen(onBack = {}, viewModel = viewModel) }
        compose.onNodeWithText("Warm").performClick()
        await { stored(store.lutSelection).preset == LutPreset.WARM }

        // A .cube name alone is not enough: text without a LUT header is rejected with an error
        // message.
        viewModel.importCustomLut(fileUri("notes.cube", "just some text\n"))
        awaitText("That file isn't a 3D .cube LUT.")

        // LUT_3D_SIZE 2 needs 2^3 = 8 rows; red varies fastest, then green, then blue, and each
        // channel is 0 or 1, giving the identity table.
        val identity = buildString {
            append("LUT_3D_SIZE 2\n")
            for (b in 0..1) for (g in 0..1) for (r in 0..1) append("$r $g $b\n")
        }
        viewModel.importCustomLut(fileUri("identity.cube", identity))
        awaitText("Imported LUT")
        // A valid import switches the selection to the custom LUT and stores the file's text as
        // given, and the earlier error is gone.
        assertEquals(true, stored(store.lutSelection).useCustomLut)
        assertEquals(identity, runBlocking { store.readCustomLutText() })
        compose.onNodeWithText("That file isn't a 3D .cube LUT.").assertDoesNotExist()
    }

    /**
     * Writes the text into the cache directory and returns a file Uri for the import.
     */
    private fun fileUri(name: String, text: String): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) })
}
