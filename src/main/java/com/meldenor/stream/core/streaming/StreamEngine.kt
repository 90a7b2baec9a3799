/*
 * Runs live stream sessions one at a time on an IO coroutine scope. start launches a session that
 * builds the encoder, publishes its surface and waits for a default network. The session then
 * loops: it connects the uplink and pumps encoder output into it every 250 ms, publishing figures
 * and adjusting the bitrate; after a drop from a live connection it waits a growing delay and
 * reconnects. The volatile setters feed the bounds read on each tick, so they act on a running
 * stream. stop cancels the session and closes the uplink; the session's finally block tears
 * everything down and leaves the state Idle or Failed.
 */
package com.meldenor.stream.core.streaming

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import com.meldenor.stream.stubs.streamwire.StandInEncoder
import com.meldenor.stream.stubs.streamwire.StandInUplink
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The [StreamController]: runs one stream session at a time on its own scope. A session makes the
 * encoder, waits for a network, connects, and pumps the encoder's output to the uplink while it
 * reports figures and adapts the bitrate. A first connect that fails ends in [StreamState.Failed];
 * a drop after going live reconnects until [stop].
 */
class StreamEngine(
    context: Context,
    private val connectTimeoutMs: Int = 10_000,
    /** Wait before reconnect attempt n (1-based); the last entry repeats. */
    private val reconnectDelaysMs: List<Long> = listOf(1_000, 2_000, 4_000, 8_000),
) : StreamController {
    /**
     * May be null; DefaultNetworkWatch then treats the network as always available and bonds a
     * single unnamed leg.
     */
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    /**
     * SupervisorJob keeps one session's failure from cancelling the scope, so later sessions can
     * still launch; IO suits the blocking connect.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    /**
     * Each public flow is a read-only view of the private mutable flow beside it; only this class
     * writes them.
     */
    private val _state = MutableStateFlow<StreamState>(StreamState.Idle)
    override val state: StateFlow<StreamState> = _state.asStateFlow()
    private val _encoderSurface = MutableStateFlow<EncoderSurface?>(null)
    override val encoderSurface: StateFlow<EncoderSurface?> = _encoderSurface.asStateFlow()
    private val _isWaitingForNetwork = MutableStateFlow(false)
    override val isWaitingForNetwork: StateFlow<Boolean> = _isWaitingForNetwork.asStateFlow()
    private val _muted = MutableStateFlow(false)
    override val muted: StateFlow<Boolean> = _muted.asStateFlow()
    private val _micLevel = MutableStateFlow(MicLevel.SILENT)
    override val micLevel: StateFlow<MicLevel> = _micLevel.asStateFlow()
    private val _streamedSettings = MutableStateFlow<StreamSettings?>(null)
    override val streamedSettings: StateFlow<StreamSettings?> = _streamedSettings.asStateFlow()
    private val _streamInfo = MutableStateFlow<StreamInfo?>(null)
    override val streamInfo: StateFlow<StreamInfo?> = _streamInfo.asStateFlow()
    private val _networkLimited = MutableStateFlow(false)
    override val networkLimited: StateFlow<Boolean> = _networkLimited.asStateFlow()
    private val _bondingStats = MutableStateFlow<List<SrtlaLinkStat>>(emptyList())
    override val bondingStats: StateFlow<List<SrtlaLinkStat>> = _bondingStats.asStateFlow()
    private val _uplinkStats = MutableStateFlow<UplinkStats?>(null)
    override val uplinkStats: StateFlow<UplinkStats?> = _uplinkStats.asStateFlow()

    /**
     * Called in the session's cleanup before the encoder is released; the default reports the
     * surface free at once.
     */
    @Volatile private var quiesce: () -> Boolean = { true }
    @Volatile private var egress = StreamEgress.DIRECT
    @Volatile private var adaptive = true
    @Volatile private var floorBps = 0
    @Volatile private var capBps = 0
    @Volatile private var ceilingBps = 0
    /**
     * Read from other threads by setMuted and stop, hence volatile; null between sessions.
     */
    @Volatile private var encoder: StandInEncoder? = null
    @Volatile private var uplink: StandInUplink? = null
    /**
     * Guarded by lock; holds the latest session, which may still be winding down after stop.
     */
    private var session: Job? = null
    /**
     * Bitrate the pump last chose, so a reconnect resumes at it instead of restarting at the top.
     */
    @Volatile private var liveBps = 0
    /** Bytes the session's earlier connections sent. */
    private var sentBefore = 0L

    override fun setMuted(muted: Boolean) {
        _muted.value = muted
        // No encoder between sessions; run copies _muted onto the next encoder when it builds it.
        encoder?.muted = muted
    }

    override fun setEncoderQuiesce(quiesce: () -> Boolean) {
        this.quiesce = quiesce
    }

    /**
     * Stored only; bounds reads these on every pump tick, so a change reaches a live stream within
     * one tick.
     */
    override fun setAdaptiveBitrate(enabled: Boolean, minBps: Int, maxBps: Int) {
        adaptive = enabled
        floorBps = minBps
        capBps = maxBps
    }

    override fun setBitrateCeiling(bps: Int) {
        ceilingBps = bps
    }

    override fun setEgress(egress: StreamEgress) {
        this.egress = egress
    }

    /**
     * Blocks the calling thread with runBlocking until the latest session has finished its
     * cleanup; returns at once if none was ever started.
     */
    override fun awaitIdle() {
        val last = synchronized(lock) { session } ?: return
        runBlocking { last.join() }
    }

    override fun start(settings: StreamSettings, profileName: String?) {
        synchronized(lock) {
            if (_state.value.isActive()) return
            // A missing destination fails at once, without launching a session.
            val endpoint = settings.endpoint()
            if (endpoint == null) {
                _state.value = StreamState.Failed("No stream destination set")
                return
            }
            // Each stream starts unmuted and under no thermal ceiling until the governor sets one.
            setMuted(false)
            // Also clears any ceiling left over from the previous stream.
            ceilingBps = 0
            egress = settings.effectiveEgress
            _streamedSettings.value = settings
            _streamInfo.value = StreamInfo(settings.codec, endpoint.protocol, egress == StreamEgress.BONDED, profileName)
            _state.value = StreamState.Connecting
            // The new session first joins the previous one, so its cleanup finishes before this
            // one makes an encoder and two sessions never overlap.
            val previous = session
            session = scope.launch {
                previous?.join()
                run(settings, endpoint)
            }
        }
    }

    override fun stop() {
        synchronized(lock) {
            // A failed session has ended; stopping clears its failure.
            if (_state.value is StreamState.Failed) {
                // Only clears the state, since a failed session has already cleaned up.
                _state.value = StreamState.Idle
                return
            }
            session?.cancel()
            // A blocking connect doesn't see the cancel; closing its sockets ends it.
            uplink?.close()
        }
    }

    override fun release() {
        stop()
        // Drops the caller's quiesce lambda; a session still cleaning up then calls this no-op
        // instead.
        quiesce = { true }
    }

    private suspend fun run(settings: StreamSettings, endpoint: StreamEndpoint) {
        var failure: String? = null
        // Registered per session and unregistered in the finally block below.
        val network = DefaultNetworkWatch()
        var enc: StandInEncoder? = null
        try {
            // Settings give bitrates in kbps; the encoder takes bps. It starts at the current mute
            // state.
            enc = StandInEncoder(settings.width, settings.height, settings.videoBitrateKbps * 1000, settings.audioBitrateKbps * 1000)
                .also { it.muted = _muted.value }
            encoder = enc
            _encoderSurface.value = EncoderSurface(enc.surface, settings.width, settings.height)
            var wentLive = false
            var attempt = 0
            var connectedAt: Long? = null
            // Starts at the top of the allowed range, e.g. 4_000_000 with a 6000 kbps profile and
            // a 4 Mbps adaptive cap.
            liveBps = bounds(settings).last
            sentBefore = 0L
            while (true) {
                // Suspends until a default network appears, flagging the wait so the UI can show
                // it.
                if (!network.available.value) {
                    _isWaitingForNetwork.value = true
                    network.available.first { it }
                    _isWaitingForNetwork.value = false
                }
                // Read on each attempt, so a setEgress call takes effect at the next reconnect.
                val bonded = egress == StreamEgress.BONDED
                // The publish path drops empty parts: path "live/" and key "abc" give "live/abc";
                // an empty path gives "abc". Unbonded streams use one unnamed leg on no particular
                // network.
                val link = StandInUplink(
                    endpoint.host, endpoint.port, endpoint.protocol == StreamProtocol.RTMPS,
                    publish = listOf(endpoint.path.trimEnd('/'), settings.streamKey).filter { it.isNotEmpty() }.joinToString("/"),
                    legs = if (bonded) network.links() else listOf("" to null),
                )
                uplink = link
                val reason = try {
                    // runInterruptible lets cancellation interrupt the blocking connect's thread;
                    // stop also closes the link for the same reason.
                    runInterruptible { link.connect(connectTimeoutMs) }
                    wentLive = true
                    attempt = 0
                    // connectedAt is set only on the first successful connect, so the Live
                    // duration spans reconnects. pump never returns, so reason comes only from the
                    // catch.
                    pump(settings, enc, link, bonded, network, connectedAt ?: SystemClock.elapsedRealtime().also { connectedAt = it })
                } catch (e: IOException) {
                    e.message ?: e.javaClass.simpleName
                } finally {
                    link.close()
                    uplink = null
                    // Accumulates this connection's bytes so the reported total keeps growing
                    // across reconnects.
                    sentBefore += link.legStats().sumOf { it.bytesSent }
                }
                // A stop closes the sockets too; that is no failure.
                currentCoroutineContext().ensureActive()
                // A session that never went live fails instead of retrying; the finally block
                // turns failure into StreamState.Failed.
                if (!wentLive) {
                    failure = reason
                    return
                }
                attempt++
                clearLiveFigures()
                // attempt counts drops since the last successful connect, since a connect resets
                // it to 0.
                _state.value = StreamState.Reconnecting(attempt, reason)
                // Delay for attempt n is entry n-1, capped at the last: attempts 1..4 wait 1, 2,
                // 4, 8 s and attempt 6 waits 8 s.
                delay(reconnectDelaysMs[minOf(attempt, reconnectDelaysMs.size) - 1])
            }
        } catch (e: CancellationException) {
            // CancellationException is a RuntimeException, so it must be rethrown here before the
            // RuntimeException branch swallows it as a failure.
            throw e
        } catch (e: IOException) {
            failure = e.message ?: e.javaClass.simpleName
        } catch (e: RuntimeException) {
            // The encoder refused its configuration.
            Log.e(TAG, "stream session failed", e)
            failure = e.message ?: e.javaClass.simpleName
        } finally {
            // NonCancellable lets the suspending cleanup run even though the session was
            // cancelled.
            withContext(NonCancellable) {
                network.close()
                if (enc != null) {
                    // Asks the compositor to stop rendering into the surface before the surface is
                    // withdrawn and the encoder released.
                    if (!quiesce()) Log.w(TAG, "encoder surface still in use at release")
                    _encoderSurface.value = null
                    encoder = null
                    enc.release()
                }
                clearLiveFigures()
                _isWaitingForNetwork.value = false
                _streamedSettings.value = null
                _streamInfo.value = null
                // Idle after a stop; Failed only when a failure message was recorded.
                _state.value = failure?.let { StreamState.Failed(it) } ?: StreamState.Idle
            }
        }
    }

    /**
     * Moves the encoder's output to the uplink until the link drops (throws) or the session is
     * cancelled. Output the uplink can't take waits in a backlog; past [BACKLOG_DROP_SECONDS] of it
     * the backlog is dropped, as an encoder drops frames. The bitrate carries over to the next
     * connection in [liveBps], the byte count in [sentBefore].
     */
    private suspend fun pump(
        settings: StreamSettings,
        enc: StandInEncoder,
        link: StandInUplink,
        bonded: Boolean,
        network: DefaultNetworkWatch,
        connectedAt: Long,
    ): Nothing {
        // Re-clamped because floor, cap, ceiling or adaptive mode may have changed since liveBps
        // was stored; bitrateBounds never returns an empty range, so coerceIn cannot throw.
        var bps = liveBps.coerceIn(bounds(settings))
        enc.videoBitrateBps = bps
        // This first drain's count is not added, so each connection's backlog starts at 0.
        enc.drain()
        var backlog = 0L
        var congestedTicks = 0
        var calmWindows = 0
        var tick = 0
        var windowStartSent = link.legStats().map { it.bytesSent }
        var sendKbps = 0
        var legBps = List(windowStartSent.size) { 0L }
        while (true) {
            // Thrown into run's inner catch, where "Network lost" becomes the reconnect reason.
            if (!network.available.value) throw IOException("Network lost")
            backlog += enc.drain()
            // offer returns how many backlog bytes the uplink took.
            backlog -= link.offer(backlog)
            // Example: 4_000_000 bps video plus 128 kbps audio gives 516_000 bytes/s.
            val bytesPerSecond = (bps.toLong() + settings.audioBitrateKbps * 1000) / 8
            // More than one tick's output pending (129_000 bytes in the example) counts the tick
            // as congested; over two seconds' worth (1_032_000) the backlog is discarded.
            if (backlog > bytesPerSecond * TICK_MS / 1000) congestedTicks++
            if (backlog > bytesPerSecond * BACKLOG_DROP_SECONDS) backlog = 0

            val range = bounds(settings)
            // Four 250 ms ticks make the one-second window that ABR_CALM_WINDOWS_TO_RAISE counts.
            if (++tick % TICKS_PER_WINDOW == 0) {
                val legs = link.legStats()
                // Bits per second per leg over the window: 500_000 bytes sent gives 500_000 * 8 *
                // 1000 / 1000 = 4_000_000.
                legBps = legs.mapIndexed { i, leg -> (leg.bytesSent - windowStartSent[i]) * 8 * 1000 / (TICK_MS * TICKS_PER_WINDOW) }
                sendKbps = (legBps.sum() / 1000).toInt()
                windowStartSent = legs.map { it.bytesSent }
                // Congested when at least 2 of the 4 ticks were.
                val congested = congestedTicks * 2 >= TICKS_PER_WINDOW
                calmWindows = if (congested) 0 else calmWindows + 1
                if (adaptive) {
                    val next = nextAdaptiveBitrate(bps, range, congested, calmWindows)
                    // Resetting after a rise spaces rises at least five calm windows apart.
                    if (next > bps) calmWindows = 0
                    bps = next
                }
                congestedTicks = 0
            }
            // Bounds may have moved (settings, thermal ceiling) since the last tick.
            bps = if (adaptive) bps.coerceIn(range) else range.last
            liveBps = bps
            enc.videoBitrateBps = bps

            val legs = link.legStats()
            // Per-leg figures are published only for bonded streams.
            if (bonded) {
                _bondingStats.value = legs.mapIndexed { i, leg ->
                    SrtlaLinkStat(leg.label, leg.connected, leg.rttMs, legBps.getOrElse(i) { 0L }, leg.bytesSent)
                }
            }
            // Goodput is reported as the measured send rate; RTT is the best among connected legs
            // that know theirs.
            _uplinkStats.value = UplinkStats(
                goodputKbps = sendKbps,
                rttMs = legs.filter { it.connected && it.rttMs >= 0 }.minOfOrNull { it.rttMs },
                packetsLost = null,
                sendKbps = sendKbps,
                totalBytes = sentBefore + legs.sumOf { it.bytesSent },
            )
            // True only when adaptation, not the bounds, holds the bitrate below the top.
            _networkLimited.value = adaptive && bps < range.last
            _micLevel.value = if (_muted.value) MicLevel.SILENT else MicLevel(enc.micPeak)
            val now = SystemClock.elapsedRealtime()
            // Republished every tick with the duration since the first connect of the session.
            _state.value = StreamState.Live(StreamStats(bps.toLong(), now - connectedAt, connectedAt))
            delay(TICK_MS)
        }
    }

    /**
     * Evaluated on every tick against the current volatile settings, so changes apply to a live
     * stream.
     */
    private fun bounds(settings: StreamSettings): IntRange =
        bitrateBounds(settings.videoBitrateKbps * 1000, adaptive, floorBps, capBps, ceilingBps)

    /**
     * Used between connections and at session end so stale figures don't linger.
     */
    private fun clearLiveFigures() {
        _bondingStats.value = emptyList()
        _uplinkStats.value = null
        _networkLimited.value = false
        _micLevel.value = MicLevel.SILENT
    }

    /** The default network while a session runs, through ConnectivityManager. */
    private inner class DefaultNetworkWatch : ConnectivityManager.NetworkCallback() {
        /**
         * Tracks which network is the default so onLost can ignore other networks.
         */
        @Volatile private var current: Network? = connectivity?.activeNetwork
        // Without a ConnectivityManager there is nothing to wait for.
        val available = MutableStateFlow(connectivity == null || current != null)

        init {
            connectivity?.registerDefaultNetworkCallback(this)
        }

        override fun onAvailable(network: Network) {
            current = network
            available.value = true
        }

        /**
         * Losing a network other than the current default, such as cellular while on Wi-Fi, leaves
         * the stream running.
         */
        override fun onLost(network: Network) {
            if (current != network) return
            current = null
            available.value = false
        }

        /** SRTLA legs: one per kind of link up now (Wi-Fi, cellular, USB/Ethernet). */
        fun links(): List<Pair<String, Network?>> {
            // Without a ConnectivityManager, bonding falls back to one unnamed leg.
            val cm = connectivity ?: return listOf("" to null)
            val legs = cm.allNetworks.mapNotNull { n ->
                val caps = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
                when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi" to n
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell" to n
                    // USB and Ethernet share the "usb" label, so distinctBy keeps only the first
                    // of them.
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> "usb" to n
                    else -> null
                }
            }.distinctBy { it.first }
            // When no network qualifies, one leg named "link" rides the current default, which may
            // be null.
            return legs.ifEmpty { listOf("link" to current) }
        }

        fun close() {
            // Unregister failures are swallowed so the session's cleanup continues.
            runCatching { connectivity?.unregisterNetworkCallback(this) }
        }
    }

    private companion object {
        const val TAG = "StreamEngine"
        /**
         * TICK_MS times TICKS_PER_WINDOW is 1000 ms, one adaptive-bitrate window.
         */
        const val TICK_MS = 250L
        const val TICKS_PER_WINDOW = 4
        const val BACKLOG_DROP_SECONDS = 2
    }
}
