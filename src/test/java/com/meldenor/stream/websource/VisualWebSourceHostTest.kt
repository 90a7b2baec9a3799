/*
 * Tests VisualWebSourceHost, which hosts a WebView for a web source in VISUAL mode and draws it on
 * an overlay of a CompositorEngine. Of the two enabled sources, only "v" is VISUAL; the test
 * expects "a", given no mode, to get no WebView. The host reports audio duty through a callback;
 * the test records each value in duty and always answers true. The host's private hosted map is
 * read by reflection to reach each WebView. idle() waits on the engine and then runs the main
 * looper, optionally advancing its clock, so scheduled retries can fire.
 */
package com.meldenor.stream.websource

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.Display
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.gl.setEglNoSurface
import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceMode
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisualWebSourceHostTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var engine: CompositorEngine
    /**
     * Every duty value the host passes in, in order: true when it takes the duty, false when it
     * gives it back.
     */
    private val duty = mutableListOf<Boolean>()
    private val sources = MutableStateFlow(
        listOf(
            WebSource("v", "Alerts", "https://alerts.example/widget", enabled = true, mode = WebSourceMode.VISUAL),
            WebSource("a", "Radio", "https://radio.example/live", enabled = true),
        ),
    )

    @Before
    fun setUp() {
        setEglNoSurface()
        engine = CompositorEngine()
    }

    @After
    fun tearDown() = engine.release()

    /**
     * Builds the host on the shared sources and a flow holding the engine, with a duty callback
     * that records and returns true, then binds it.
     */
    private fun host() = VisualWebSourceHost(context, sources, MutableStateFlow(engine)) { duty += it; true }.apply { bind() }

    /**
     * hosted is keyed by source id; a missing entry means the source has no WebView, otherwise the
     * entry's webView field is returned.
     */
    private fun VisualWebSourceHost.webView(id: String): WebView? {
        val hosted = javaClass.getDeclaredField("hosted").apply { isAccessible = true }.get(this) as Map<*, *>
        val h = hosted[id] ?: return null
        return h.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(h) as WebView
    }

    /** Lets the GL thread place the overlay and the main thread take its surface. */
    private fun idle(ms: Long = 0) {
        engine.clearEncoderTargetAndWait()
        // idleFor advances the main looper's clock by ms, so delayed work such as a retry after a
        // crash runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun visualSourceIsDrawnOnItsOverlayAndGetsTheLocationOnceGranted() {
        val host = host()
        idle()
        val view = host.webView("v")!!
        assertNull(host.webView("a"))
        assertEquals("https://alerts.example/widget", shadowOf(view).lastLoadedUrl)
        // The page sits on the overlay's own display, not on the phone's screen.
        assertTrue(view.isAttachedToWindow)
        // Any display other than the default one; the overlay supplies it.
        assertNotEquals(Display.DEFAULT_DISPLAY, view.display.displayId)
        assertEquals(listOf(true), duty)

        val answers = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += "$origin=$allow" }
        // The prompt gets no answer while location permission is missing.
        shadowOf(view).webChromeClient.onGeolocationPermissionsShowPrompt("https://alerts.example", callback)
        assertEquals(emptyList<String>(), answers)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once the permission is granted and the host is told, the held prompt is answered with
        // allow for its origin.
        host.onLocationPermissionGranted()
        assertEquals(listOf("https://alerts.example=true"), answers)

        // Muting the source gives the audio duty back.
        sources.value = listOf(sources.value[0].copy(audioMuted = true))
        idle()
        assertEquals(listOf(true, false), duty)
    }

    @Test
    fun visualSourceThatKeepsCrashingIsGivenUp() {
        val host = host()
        idle()
        // Five crashes, each followed by a 10 s clock advance for the retry. After the fifth, the
        // source is no longer hosted and is marked given up.
        repeat(5) {
            val view = host.webView("v")!!
            shadowOf(view).webViewClient.onRenderProcessGone(view, null)
            idle(10_000)
        }
        assertNull(host.webView("v"))
        assertEquals(setOf("v"), host.givenUpSourceIds.value)
        // The duty is held through the retries and given back with the source.
        assertEquals(listOf(true, false), duty)
    }
}
