/*
 * Exercises the preview view model under Robolectric, against a camera manager shadow that holds
 * two cameras ("0" facing back, "1" facing front) and reports them as one concurrent pair. Each
 * test builds the view model through a factory tied to a shared ViewModelStore. It then puts the
 * view model on screen: active, cameras listed, two preview surfaces. After each action it pumps
 * the main looper with `until` until the state settles. A local IngestListener is the server the
 * StreamEngine connects to, so the live, thermal and failure paths run end to end. tearDown clears
 * the store before waiting on the engine and closing the listener.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.setEglNoSurface
import com.meldenor.stream.core.camera.CameraRepositoryImpl
import com.meldenor.stream.core.camera.DualCameraController
import com.meldenor.stream.core.camera.DualPair
import com.meldenor.stream.core.camera.SingleCameraController
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor
import com.meldenor.stream.core.gl.PreviewSurface
import com.meldenor.stream.core.streaming.IngestListener
import com.meldenor.stream.core.streaming.StreamEngine
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.overlay.MicLevelMonitor
import com.meldenor.stream.service.BackgroundChatEngine
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.twitch.OkHttpFormPostClient
import com.meldenor.stream.twitch.OkHttpGetClient
import com.meldenor.stream.twitch.TwitchAuth
import com.meldenor.stream.twitch.TwitchHelix
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Provider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/** Robolectric's camera manager, with one concurrent pair and a look at which cameras are open. */
@Implements(CameraManager::class)
class ShadowPreviewCameraManager : ShadowCameraManager() {
    /**
     * Reports exactly one concurrent set, {"0", "1"}, which the view model surfaces as the single
     * DualPair("0", "1").
     */
    @Implementation
    protected fun getConcurrentCameraIds(): Set<Set<String>> = setOf(setOf("0", "1"))

    /**
     * The shadow keeps every camera it has created, closed ones included, so cameras whose private
     * mClosing flag is set are dropped; the rest keep the shadow's order and are compared against
     * exact lists.
     */
    fun openCameraIds(): List<String> =
        createdCameras.filterNot { ReflectionHelpers.getField<AtomicBoolean>(it, "mClosing").get() }.map { it.id }
}

/**
 * Parked outside src/test/java: PreviewViewModel needs service/BackgroundChatEngine, which enters the
 * build with service/ (after MainActivity). Passes against it with StreamingService stood in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPreviewCameraManager::class])
class PreviewViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = context.getSystemService(CameraManager::class.java)!!
    private val cameras get() = Shadow.extract<ShadowPreviewCameraManager>(manager)
    private val appSettings = AppSettingsStore(context)
    private val profiles = StreamSettingsStore(context)
    /**
     * Short timings: a 2 s connect timeout and a single 300 ms reconnect delay keep connect and
     * retry attempts well inside the 10 s limit of `until`.
     */
    private val streams = StreamEngine(context, connectTimeoutMs = 2_000, reconnectDelaysMs = listOf(300))
    /**
     * The local endpoint the selected profiles point at; tests read its connection count and make
     * it hang up on clients.
     */
    private val ingest = IngestListener()
    /**
     * Shared by every viewModel() call in a test, so repeated calls return the same instance;
     * clearing it in tearDown clears the view model.
     */
    private val store = ViewModelStore()

    @Before
    fun setUp() {
        setEglNoSurface()
        // "0" is the only back camera, so it is the default when no camera is remembered; "1" gets
        // orientation 270, which the selection test uses to recognise its configuration.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, orientation = 90)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, orientation = 270)
    }

    @After
    fun tearDown() {
        // The view model is cleared first, then the engine is awaited, and only after that is the
        // listener closed.
        store.clear()
        streams.awaitIdle()
        ingest.close()
    }

    /**
     * Builds characteristics with facing, sensor orientation, the backward-compatible capability
     * and a single 1280x720 output size, then registers them with the shadow under id.
     */
    private fun addCamera(id: String, facing: Int, orientation: Int) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadowOf(chars).set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
        )
        shadowOf(chars).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).build(),
        )
        shadowOf(manager).addCamera(id, chars)
    }

    /**
     * Wires the view model from real implementations: one OkHttpClient is shared by the chat,
     * emote, auth and API clients, and the camera controller gets a fresh SingleCameraController
     * from each Provider call.
     */
    private fun viewModel(): PreviewViewModel {
        val http = OkHttpClient()
        val auth = TwitchAuth(OkHttpFormPostClient(http), appSettings)
        val factory = viewModelFactory {
            initializer {
                PreviewViewModel(
                    CameraRepositoryImpl(manager),
                    DualCameraController(manager, Provider { SingleCameraController(manager) }),
                    streams,
                    profiles,
                    appSettings,
                    DeviceStatsMonitor(context),
                    MicLevelMonitor(),
                    CompositorEngineHolder(),
                    BackgroundChatEngine(
                        context, appSettings, ThirdPartyEmoteFetcher(http), auth, TwitchHelix(OkHttpGetClient(http), auth),
                        YouTubeVideoInfoClient(http), ChatMessageJournal(),
                    ),
                )
            }
        }
        return ViewModelProvider.create(store, factory)[PreviewViewModel::class]
    }

    /** Runs the main looper until [done] holds. */
    private fun until(what: () -> Any? = { null }, done: () -> Boolean) {
        // A 10 s deadline; each pass idles the main looper, then sleeps 10 ms so background
        // threads can progress. On timeout the check message carries what(), by default null.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${what()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * An offscreen SurfaceTexture-backed surface; the callback ignores its two arguments.
     */
    private fun surface() = PreviewSurface(Surface(SurfaceTexture(false))) { _, _ -> }

    /** An active preview with its cameras listed and surfaces to open them on. */
    private fun onScreen(vm: PreviewViewModel) {
        vm.setActive(true)
        vm.loadCameras()
        vm.onSurfacesReady(surface(), surface())
        // A non-null configA is taken as the sign that a camera has been configured on the
        // surfaces.
        until({ vm.uiState.value }) { vm.uiState.value.configA != null }
    }

    /**
     * Adds a profile named "Cam" with key "key" and 4000 kbps and selects it, blocking until both
     * writes return.
     */
    private fun selectProfile(url: String) = runBlocking {
        profiles.selectProfile(profiles.addProfile("Cam", StreamSettings(url = url, streamKey = "key", videoBitrateKbps = 4000)).id)
    }

    @Test
    fun selectingACameraOpensItAndRemembersIt() {
        // Clearing the remembered camera makes the first-back-camera default apply.
        runBlocking { appSettings.setLastCameraId(null) }
        val vm = viewModel()
        onScreen(vm)
        // With none remembered, the first back camera opens.
        val state = vm.uiState.value
        assertEquals("0", state.selectedCameraId)
        assertEquals(listOf(DualPair("0", "1")), state.concurrentPairs)
        until { cameras.openCameraIds() == listOf("0") }

        vm.selectCamera("1")
        // Orientation 270 belongs only to camera "1", so this waits for its configuration to
        // replace camera "0"'s.
        until { vm.uiState.value.configA?.sensorOrientation == 270 }
        until { cameras.openCameraIds() == listOf("1") }
        assertEquals(PreviewMode.SINGLE, vm.uiState.value.mode)
        // The remembered id is written asynchronously, so the store is polled rather than read
        // once.
        until { runBlocking { appSettings.lastCameraId.first() } == "1" }
    }

    @Test
    fun goesLiveUnderPrivacyMutedAndACriticalSeverityLowersTheCeiling() {
        // Adaptive bitrate off keeps the bitrate at the profile's 4000 kbps until the thermal
        // ceiling steps in.
        runBlocking { appSettings.setAdaptiveBitrateEnabled(false) }
        selectProfile("rtmp://127.0.0.1:${ingest.port}/live")
        val vm = viewModel()
        onScreen(vm)
        // Waits for the selected profile to reach the view model before privacy and streaming are
        // tried.
        until { vm.streamSettings.value.videoBitrateKbps == 4000 }

        vm.setPrivacy(true)
        assertTrue(vm.privacyActive.value)
        assertTrue(vm.muted.value)
        // Mute can't be lifted while privacy holds it.
        vm.toggleMute()
        assertTrue(vm.muted.value)

        vm.startStream()
        // 4000 kbps from the profile shows up as 4_000_000 bps in the live stats.
        until { (vm.streamState.value as? StreamState.Live)?.stats?.bitrateBps == 4_000_000L }
        assertEquals("Cam", vm.streamInfo.value?.label)
        // A new stream starts unmuted; privacy mutes it again.
        assertTrue(vm.muted.value)

        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 490 is 49.0 °C, taken here as a
        // critical severity; the bitrate drops from 4_000_000 to 1_400_000 bps.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 490),
        )
        until { (vm.streamState.value as? StreamState.Live)?.stats?.bitrateBps == 1_400_000L }
        assertTrue(vm.thermalProtectionActive.value)

        // Privacy off gives back the mute state from before it.
        vm.setPrivacy(false)
        assertFalse(vm.privacyActive.value)
        assertFalse(vm.muted.value)
        // Muting by hand before privacy goes on again means privacy off must give back muted, not
        // unmuted.
        vm.toggleMute()
        vm.setPrivacy(true)
        vm.setPrivacy(false)
        assertTrue(vm.muted.value)
        vm.stopStream()
    }

    @Test
    fun aFailedStreamReleasesTheCamerasOffScreen() {
        // The listener takes the connection but never answers the TLS handshake, so the stream
        // waits in Connecting until the listener hangs up.
        selectProfile("rtmps://127.0.0.1:${ingest.port}/live")
        val vm = viewModel()
        onScreen(vm)
        // Only the selected camera is expected open; an empty list if none was selected.
        val open = listOfNotNull(vm.uiState.value.selectedCameraId)
        until { cameras.openCameraIds() == open && vm.streamSettings.value.url.startsWith("rtmps") }
        vm.startStream()
        // The listener has accepted the connection, so the stream is waiting in its handshake.
        until { ingest.connections.get() == 1 }

        // Off screen while the stream runs: the cameras stay for it.
        vm.setActive(false)
        assertEquals(StreamState.Connecting, vm.streamState.value)
        assertTrue(vm.engine.value != null)

        // Hanging up ends the handshake, so the stream fails. With the view model inactive, both
        // the cameras and the engine are then released.
        ingest.dropClients()
        until { vm.streamState.value is StreamState.Failed }
        until { cameras.openCameraIds().isEmpty() }
        assertNull(vm.engine.value)
    }
}
