/*
 * Drives AudioWebSourceHost with a MutableStateFlow of sources and a fake service controller that
 * records start and stop calls in order. It reads the host's private WebView map by reflection to
 * see what was loaded. Robolectric's main looper is advanced by hand, so queued loads and delayed
 * recreations run only inside idle calls.
 */
package com.meldenor.stream.core.websourcehost

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.meldenor.stream.core.websource.WebSource
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioWebSourceHostTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val calls = mutableListOf<String>()
    private val controller = object : AudioWebSourceServiceController {
        override fun start(context: Context, config: AudioWebSourceNotificationConfig) = calls.add("start")
        override fun stop(context: Context) { calls += "stop" }
    }
    private val config = AudioWebSourceNotificationConfig(Activity::class.java, 0, "t", "c", 0, "Exit") {}

    /**
     * Reads the private "hosted" map and each entry's "webView" field by name, so renaming either
     * field breaks these tests. Returns null when the id is not hosted.
     */
    private fun AudioWebSourceHost.webView(id: String): WebView? {
        val hosted = javaClass.getDeclaredField("hosted").apply { isAccessible = true }.get(this) as Map<*, *>
        val h = hosted[id] ?: return null
        return h.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(h) as WebView
    }

    /**
     * idleFor advances the looper clock, so posts delayed up to ms run too.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun loadsEachAudioSourceAndGivesUpOneThatKeepsCrashing() {
        val sources = MutableStateFlow(listOf(WebSource("a", "Radio", "https://radio.example/live", enabled = true)))
        val host = AudioWebSourceHost(context, sources, config, controller)
        host.setAppVisible(true)
        host.bind()
        idle()
        assertEquals("https://radio.example/live", shadowOf(host.webView("a")).lastLoadedUrl)
        // Hosting one enabled audio source starts the service exactly once.
        assertEquals(listOf("start"), calls)

        // Five crashes, each followed by 10 s of idle time so any scheduled recreation runs before
        // the next crash.
        repeat(5) {
            val view = host.webView("a")!!
            shadowOf(view).webViewClient.onRenderProcessGone(view, null)
            idle(10_000)
        }
        assertNull(host.webView("a"))
        assertEquals(setOf("a"), host.givenUpSourceIds.value)
        // Once the only source is given up, nothing is left to host and the service is stopped.
        assertEquals(listOf("start", "stop"), calls)

        // A new URL clears the given-up mark and hosts the source again.
        sources.value = listOf(sources.value[0].copy(url = "https://radio.example/other"))
        idle()
        assertEquals(emptySet<String>(), host.givenUpSourceIds.value)
        assertEquals("https://radio.example/other", shadowOf(host.webView("a")).lastLoadedUrl)
    }
}
