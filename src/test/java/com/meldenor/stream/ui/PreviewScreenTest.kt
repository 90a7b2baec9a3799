/*
 * Renders PreviewScreen under Robolectric on real view models held in a private ViewModelStore,
 * which the composition supplies as LocalViewModelStoreOwner. setUp clears both DataStores and
 * selects a profile whose RTMP URL points at a local IngestListener. Every HTTP client points at
 * one MockWebServer, and the preview and chat view models share one message journal. The tests
 * click through Go Live, privacy pause, resume and end, then check auto-start with the camera
 * granted and the label of an unnamed profile. Between steps they wait on view-model state while
 * the main looper is run.
 */
package com.meldenor.stream.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.setEglNoSurface
import com.meldenor.stream.core.camera.CameraRepositoryImpl
import com.meldenor.stream.core.camera.DualCameraController
import com.meldenor.stream.core.camera.SingleCameraController
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor
import com.meldenor.stream.core.streaming.IngestListener
import com.meldenor.stream.core.streaming.StreamEngine
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.overlay.MicLevelMonitor
import com.meldenor.stream.service.BackgroundChatEngine
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.appSettingsDataStore
import com.meldenor.stream.settings.streamSettingsDataStore
import com.meldenor.stream.twitch.OkHttpFormPostClient
import com.meldenor.stream.twitch.OkHttpGetClient
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Preview screen on its real view models, with the stream engine's stand-in sending to a local listener. */
@RunWith(RobolectricTestRunner::class)
class PreviewScreenTest {
    /**
     * Not a rule by itself: it runs inside the chain below, after the activity is registered.
     */
    val compose = createComposeRule()

    /** The rule's host activity is no part of the app's manifest: it is registered first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val host = ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java)
            val packages = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
            packages.addActivityIfNotPresent(host)
            // Besides being declared, the activity gets a MAIN/LAUNCHER intent filter.
            packages.addIntentFilterForActivity(
                host,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * A local listener that counts incoming connections; its port goes into the profile's RTMP
     * URL.
     */
    private val ingest = IngestListener()
    private val owners = ViewModelStore()
    /**
     * Exposes owners so the screen resolves its view models from this store.
     */
    private val owner = object : ViewModelStoreOwner {
        override val viewModelStore = owners
    }
    private lateinit var preview: PreviewViewModel
    private var settingsOpened = 0
    private var autoStartsConsumed = 0

    @Before
    fun setUp() {
        setEglNoSurface()
        server.start()
        val base = server.url("/").toString().trimEnd('/')
        val store = AppSettingsStore(context)
        val profiles = StreamSettingsStore(context)
        // Both stores are emptied, then one profile, "Cam", with key "k" is added and selected;
        // the first test waits until its settings are startable.
        runBlocking {
            context.appSettingsDataStore.edit { it.clear() }
            context.streamSettingsDataStore.edit { it.clear() }
            val profile = profiles.addProfile("Cam", StreamSettings(url = "rtmp://127.0.0.1:${ingest.port}/live", streamKey = "k"))
            profiles.selectProfile(profile.id)
        }
        val cameras = context.getSystemService(CameraManager::class.java)!!
        val http = OkHttpClient()
        val emotes = ThirdPartyEmoteFetcher(http, base, base, base)
        val auth = TwitchAuth(OkHttpFormPostClient(http), store, base)
        val helix = TwitchHelix(OkHttpGetClient(http), auth, base)
        val videoInfo = YouTubeVideoInfoClient(http, base)
        val journal = ChatMessageJournal()
        preview = owned(
            PreviewViewModel(
                CameraRepositoryImpl(cameras),
                DualCameraController(cameras, Provider { SingleCameraController(cameras) }),
                StreamEngine(context, connectTimeoutMs = 2_000),
                profiles,
                store,
                DeviceStatsMonitor(context),
                MicLevelMonitor(),
                CompositorEngineHolder(),
                BackgroundChatEngine(context, store, emotes, auth, helix, videoInfo, journal),
            ),
        )
        // These are registered only so the screen finds them; all chat view models share the
        // preview's journal.
        owned(KickChatViewModel(store, emotes, journal, base, base, base, base))
        // The endpoint arguments are left at their defaults here.
        owned(TwitchChatViewModel(store, auth, helix, emotes, journal))
        owned(RumbleStatusViewModel(store, emotes, journal))
        owned(YouTubeStatusViewModel(store, videoInfo))
        owned(YouTubeChatViewModel(store, emotes, videoInfo, journal))
        owned(StatsInfoPanelSettingsViewModel(store))
        owned(CameraFilterViewModel(store))
    }

    @After
    fun tearDown() {
        // The stream is stopped before the view models are cleared; the ingest listener and server
        // close only after the looper has drained.
        preview.stopStream()
        owners.clear()
        shadowOf(Looper.getMainLooper()).idle()
        ingest.close()
        server.close()
    }

    /** hiltViewModel finds these in the store the screen is given. */
    private fun <T : ViewModel> owned(vm: T): T = ViewModelProvider.create(
        owners,
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = vm as V
        },
    )[vm.javaClass]

    /**
     * The screen callbacks only count their calls, which the tests assert.
     */
    private fun show(autoStart: Boolean = false) = compose.setContent {
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
            PreviewScreen(
                onOpenSettings = { settingsOpened++ },
                autoStartRequested = autoStart,
                onAutoStartConsumed = { autoStartsConsumed++ },
            )
        }
    }

    /** Waits for [done], running what the view models posted to the main looper meanwhile. */
    private fun await(done: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /**
     * Matches only nodes inside a dialog, since buttons such as Go Live and End stream share their
     * text with controls on the screen.
     */
    private fun clickInDialog(text: String) =
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun controlsGoLiveThenPauseResumeAndEndTheStream() {
        show()
        compose.onNodeWithContentDescription("Camera").assertExists()
        compose.onNodeWithContentDescription("Looks").assertExists()
        // The settings callback fires at once, with no dialog.
        compose.onNodeWithContentDescription("Settings").performClick()
        assertEquals(1, settingsOpened)

        // Go live asks first; confirmed, the stream reaches Live and the control turns to Stop.
        await { preview.streamSettings.value.isStartable() }
        compose.onNodeWithText("Go Live").performClick()
        // Confirms the start in the dialog that Go Live opens.
        clickInDialog("Go Live")
        await { preview.streamState.value is StreamState.Live }
        // Exactly one RTMP connection reached the local listener.
        await { ingest.connections.get() == 1 }

        // Stop offers privacy: the feed pauses behind Resume / End stream, and Resume ends it.
        compose.onNodeWithText("Stop").performClick()
        // Picks the privacy pause from the dialog that Stop opens.
        clickInDialog("Privacy")
        await { preview.privacyActive.value }
        compose.onNodeWithText("End stream").assertExists()
        compose.onNodeWithText("Resume").performClick()
        await { !preview.privacyActive.value }

        // End stream, confirmed, returns to idle and Go Live.
        compose.onNodeWithText("Stop").performClick()
        // Two dialogs in a row show End stream: the first click picks that option and the second
        // confirms it.
        clickInDialog("End stream")
        clickInDialog("End stream")
        await { preview.streamState.value is StreamState.Idle }
        compose.onNodeWithText("Go Live").assertExists()
        // Ending the stream also leaves privacy off.
        assertFalse(preview.privacyActive.value)
    }

    @Test
    fun autoStartWithTheCameraGrantedStartsTheStream() {
        // With the camera granted, auto-start needs no confirmation dialog.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        show(autoStart = true)
        await { preview.streamState.value is StreamState.Live }
        // The screen reports the auto-start as consumed exactly once.
        await { autoStartsConsumed == 1 }
    }

    @Test
    fun aProfileSavedWithoutANameShowsAsUnnamedOnTheChipAndInItsMenu() {
        // Adds a profile with an empty name and selects it in place of Cam.
        runBlocking { StreamSettingsStore(context).run { selectProfile(addProfile("", StreamSettings()).id) } }
        show()
        // One node, the profile chip, shows the fallback label.
        await { compose.onAllNodesWithText("Unnamed profile").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Unnamed profile").performClick()
        // With the menu open, the label appears twice: on the chip and in the menu, next to Cam.
        await { compose.onAllNodesWithText("Unnamed profile").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Cam").assertExists()
    }
}
