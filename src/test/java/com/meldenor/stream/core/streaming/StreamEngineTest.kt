/*
 * Runs StreamEngine end to end under Robolectric against an IngestListener on loopback. It checks
 * the state flow through Connecting, Live, Reconnecting, Failed and Idle, and the figures the
 * engine publishes. It also covers reconnects after a hang-up or a lost network, bonded SRT over
 * two links, mute, and adaptive bitrate. Each test gets a new engine and listener, and tearDown
 * stops the engine and waits for idle before closing the listener. Most waits go through await,
 * which suspends on a StateFlow until a value matches and fails the test on timeout.
 */
package com.meldenor.stream.core.streaming

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class StreamEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A single reconnect delay of 300 ms keeps the reconnect tests short.
     */
    private val engine = StreamEngine(context, connectTimeoutMs = 2_000, reconnectDelaysMs = listOf(300))
    private val ingest = IngestListener()

    @After
    fun tearDown() {
        engine.stop()
        engine.awaitIdle()
        ingest.close()
    }

    private fun <T> StateFlow<T>.await(seconds: Long = 10, predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(seconds * 1000) { first(predicate) } }

    private fun settings(port: Int = ingest.port, kbps: Int = 1000) =
        StreamSettings(url = "rtmp://127.0.0.1:$port/live", streamKey = "key", videoBitrateKbps = kbps)

    private fun live(): StreamState.Live = engine.state.await { it is StreamState.Live } as StreamState.Live

    @Test
    fun goesLiveWithGrowingFiguresThenStops() {
        var quiesced = 0
        // The quiesce hook counts its calls and answers true; stop is expected to call it once.
        engine.setEncoderQuiesce { quiesced++; true }
        engine.start(settings(), "Cam")
        // start is expected to publish Connecting before it returns.
        assertEquals(StreamState.Connecting, engine.state.value)
        assertEquals(StreamInfo(VideoCodec.H264, StreamProtocol.RTMP, false, "Cam"), engine.streamInfo.value)
        assertEquals(settings(), engine.streamedSettings.value)

        val first = live()
        assertNotNull(engine.encoderSurface.value)
        val firstBytes = engine.uplinkStats.await { it != null && it.totalBytes > 0 }!!.totalBytes
        // Robolectric's clock only moves when told to.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // Elapsed time follows the shadow clock, so the 2 s advance must show up as at least 2000
        // ms more.
        val later = engine.state.await { it is StreamState.Live && it.stats.elapsedMs >= first.stats.elapsedMs + 2_000 } as StreamState.Live
        // The 1000 kbps setting is reported as 1_000_000 bps.
        assertEquals(1_000_000L, later.stats.bitrateBps)
        engine.uplinkStats.await { it != null && it.totalBytes > firstBytes }
        assertTrue(ingest.received.get() > 0)

        engine.stop()
        engine.awaitIdle()
        // After stop and awaitIdle every published value is back to its empty state.
        assertEquals(StreamState.Idle, engine.state.value)
        assertNull(engine.encoderSurface.value)
        assertNull(engine.streamedSettings.value)
        assertNull(engine.uplinkStats.value)
        assertEquals(1, quiesced)
    }

    @Test
    fun failsWithAReasonWhenNothingListensOrNoDestinationIsSet() {
        // The port is freed by closing its socket, so nothing listens there and the connect is
        // refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        engine.start(settings(port = closedPort), null)
        val failed = engine.state.await { it is StreamState.Failed } as StreamState.Failed
        assertFalse(failed.reason.isNullOrBlank())
        assertNull(engine.encoderSurface.value)

        // Default settings have no URL, so start is expected to fail at once with this reason.
        engine.start(StreamSettings(), null)
        assertEquals(StreamState.Failed("No stream destination set"), engine.state.value)
        assertFalse(StreamSettings(url = "srt://host").isStartable())
        engine.stop()
        // stop from Failed reaches Idle with no awaitIdle.
        assertEquals(StreamState.Idle, engine.state.value)
    }

    @Test
    fun reconnectsWhenTheListenerHangsUp() {
        engine.start(settings(), null)
        val before = live()
        // Busy-waits until the listener has counted the first connection, since it counts on its
        // own accept thread.
        while (ingest.connections.get() < 1) Thread.sleep(10)
        val sentBeforeDrop = engine.uplinkStats.await { it != null && it.totalBytes > 0 }!!.totalBytes
        ingest.dropClients()
        val reconnecting = engine.state.await { it is StreamState.Reconnecting } as StreamState.Reconnecting
        // The first retry after the drop is attempt 1 and carries a reason.
        assertEquals(1, reconnecting.attempt)
        assertFalse(reconnecting.reason.isNullOrBlank())
        val after = live()
        // The listener counts an accepted connection on its own thread, a moment after the connect.
        repeat(500) { if (ingest.connections.get() < 2) Thread.sleep(10) }
        assertEquals(2, ingest.connections.get())
        // The live clock runs on from the first connection.
        assertEquals(before.stats.connectedAtElapsedRealtimeMs, after.stats.connectedAtElapsedRealtimeMs)
        // The byte total is not reset by the reconnect.
        assertTrue(engine.uplinkStats.value!!.totalBytes >= sentBeforeDrop)
    }

    @Test
    fun waitsForTheNetworkAndReconnectsWhenItComesBack() {
        engine.start(settings(), null)
        live()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // The shadow holds the callbacks the engine registered, so calling them simulates the
        // network going away and coming back.
        val callbacks = shadowOf(cm).networkCallbacks
        callbacks.forEach { it.onLost(network) }
        engine.isWaitingForNetwork.await { it }
        // While it waits for a network, the engine reports Reconnecting.
        assertTrue(engine.state.value is StreamState.Reconnecting)
        callbacks.forEach { it.onAvailable(network) }
        live()
        assertFalse(engine.isWaitingForNetwork.value)
    }

    @Test
    fun bondsOverTheLinksOnlyForSrt() {
        // Bonding is ignored for an RTMP URL, and only the SRT URL gets the bonded egress.
        assertEquals(StreamEgress.DIRECT, settings().copy(bonding = true).effectiveEgress)
        val srt = StreamSettings(url = "srt://127.0.0.1:${ingest.port}", bonding = true)
        assertEquals(StreamEgress.BONDED, srt.effectiveEgress)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // zip pairs the shadow's networks with the Wi-Fi and cellular transports in order, each
        // with internet capability, giving the engine two links.
        cm.allNetworks.zip(listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)) { network, transport ->
            shadowOf(cm).setNetworkCapabilities(
                network,
                ShadowNetworkCapabilities.newInstance().also {
                    shadowOf(it).addTransportType(transport)
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                },
            )
        }
        engine.start(srt, null)
        live()
        assertTrue(engine.streamInfo.value!!.isBonded)
        // Waits until every link has carried data. The labels follow the network order, and the
        // listener sees one connection per link.
        val links = engine.bondingStats.await { links -> links.isNotEmpty() && links.all { it.bytesTotal > 0 } }
        assertEquals(listOf("wifi", "cell"), links.map { it.label })
        assertEquals(2, ingest.connections.get())
    }

    @Test
    fun muteHoldsUntilTheNextStart() {
        engine.start(settings(), null)
        live()
        engine.setMuted(true)
        assertTrue(engine.muted.value)
        engine.stop()
        engine.awaitIdle()
        // Mute survives stop, and the next start clears it.
        assertTrue(engine.muted.value)
        engine.start(settings(), null)
        assertFalse(engine.muted.value)
    }

    @Test
    fun adaptiveBitrateStaysWithinFloorCapAndCeiling() {
        // When the fourth or fifth argument is nonzero it lowers the top below the target: 4M,
        // then 3M, then 500k. The top also pulls down a higher floor, as with 800k to 500k and
        // 2.5M to 2M. With adaptation off the range is the target alone.
        assertEquals(800_000..4_000_000, bitrateBounds(6_000_000, true, 800_000, 4_000_000, 0))
        assertEquals(800_000..3_000_000, bitrateBounds(6_000_000, true, 800_000, 4_000_000, 3_000_000))
        assertEquals(500_000..500_000, bitrateBounds(6_000_000, true, 800_000, 0, 500_000))
        assertEquals(6_000_000..6_000_000, bitrateBounds(6_000_000, false, 800_000, 4_000_000, 0))
        assertEquals(2_000_000..2_000_000, bitrateBounds(2_000_000, true, 2_500_000, 0, 0))
        val range = 800_000..3_000_000
        // Under congestion 900k steps down but stops at the 800k floor. After enough calm windows
        // 2.95M rises but stops at the 3M top. After a single calm window the rate holds.
        assertEquals(800_000, nextAdaptiveBitrate(900_000, range, congested = true, calmWindows = 0))
        assertEquals(3_000_000, nextAdaptiveBitrate(2_950_000, range, congested = false, calmWindows = ABR_CALM_WINDOWS_TO_RAISE))
        assertEquals(2_000_000, nextAdaptiveBitrate(2_000_000, range, congested = false, calmWindows = 1))

        // A listener that stops reading backs the uplink up: the bitrate falls to the floor, no further.
        engine.setAdaptiveBitrate(true, 2_000_000, 0)
        engine.start(settings(kbps = 4000), null)
        assertEquals(4_000_000L, live().stats.bitrateBps)
        assertFalse(engine.networkLimited.value)
        // Once reads stop, the small receive buffer fills and the uplink backs up. The rate is
        // then expected to fall to the 2M floor within 20 s and set networkLimited.
        ingest.reading = false
        engine.state.await(20) { it is StreamState.Live && it.stats.bitrateBps == 2_000_000L }
        assertTrue(engine.networkLimited.value)
        // The thermal ceiling wins over the floor.
        engine.setBitrateCeiling(1_500_000)
        engine.state.await { it is StreamState.Live && it.stats.bitrateBps == 1_500_000L }
    }
}
