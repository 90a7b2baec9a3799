/*
 * STAND-IN: not the app's encoder or wire protocols.
 *
 * What it stands for: MediaCodec H.264/H.265 encoding from a Surface plus AAC from the microphone,
 * and the RTMP, RTMPS, SRT and SRTLA protocol stack (the licences screen names RootEncoder, which
 * no served package offers). A device and a protocol stack that can't run here.
 *
 * What it does instead:
 * - StandInEncoder hands out an encoder Surface (an ImageReader that drops every frame) and
 *   "encodes" by producing bytes at its video plus audio bitrate. It hears no microphone.
 * - StandInUplink connects over TCP (TLS for RTMPS) to the destination's host and port, one leg
 *   per bonded link, sends a one-line "PUBLISH <path>" header, then writes filler bytes as the
 *   encoder produces them, reports what each leg sent, and fails or drops when its socket does.
 *   SRT and SRTLA run over UDP in reality; here they are TCP too.
 */
package com.meldenor.stream.stubs.streamwire

import android.graphics.PixelFormat
import android.media.ImageReader
import android.net.Network
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread

class StandInEncoder(width: Int, height: Int, videoBitrateBps: Int, private val audioBitrateBps: Int) {
    private val frames = HandlerThread("stand-in encoder").apply { start() }
    private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3).apply {
        setOnImageAvailableListener({ it.acquireLatestImage()?.close() }, Handler(frames.looper))
    }
    val surface: Surface = reader.surface

    @Volatile var videoBitrateBps: Int = videoBitrateBps
    @Volatile var muted: Boolean = false

    /** No microphone here: always silent. */
    val micPeak: Float get() = 0f

    private var lastDrainNanos = System.nanoTime()
    private var carryBits = 0L

    /** Bytes "encoded" since the last call, at the current bitrates. */
    fun drain(): Int {
        val now = System.nanoTime()
        val bits = (now - lastDrainNanos) * (videoBitrateBps.toLong() + audioBitrateBps) / 1_000_000_000L + carryBits
        lastDrainNanos = now
        carryBits = bits % 8
        return (bits / 8).toInt()
    }

    fun release() {
        reader.close()
        frames.quitSafely()
    }
}

class StandInUplink(
    private val host: String,
    private val port: Int,
    private val tls: Boolean,
    private val publish: String,
    /** One leg per label; a leg with a network is bound to it. */
    legs: List<Pair<String, Network?>>,
) {
    class LegStat(val label: String, val connected: Boolean, val rttMs: Int, val bytesSent: Long)

    private val legs = legs.map { (label, network) -> Leg(label, network) }
    @Volatile private var closed = false

    /** Opens every leg; fails with the first leg's error when none connects. */
    fun connect(timeoutMs: Int) {
        var first: IOException? = null
        for (leg in legs) {
            if (closed) throw IOException("Closed")
            try {
                leg.open(timeoutMs)
            } catch (e: IOException) {
                if (first == null) first = e
            }
        }
        if (legs.none { it.up }) throw first ?: IOException("No link to connect over")
    }

    /** Queues up to [bytes] across the legs that are up; returns how many they took. Fails when every leg is down. */
    fun offer(bytes: Long): Long {
        val up = legs.filter { it.up }
        if (up.isEmpty()) throw IOException(legs.firstNotNullOfOrNull { it.dropReason } ?: "Connection closed")
        var left = bytes
        for (leg in up) {
            val room = (QUEUE_BYTES - leg.queued.get()).coerceAtLeast(0L)
            val take = minOf(room, left)
            leg.queued.addAndGet(take)
            left -= take
        }
        return bytes - left
    }

    fun legStats(): List<LegStat> = legs.map { LegStat(it.label, it.up, it.rttMs, it.sent.get()) }

    fun close() {
        closed = true
        legs.forEach { it.close() }
    }

    private inner class Leg(val label: String, private val network: Network?) {
        @Volatile var up = false
        @Volatile var dropReason: String? = null
        @Volatile var rttMs = -1
        @Volatile private var socket: Socket? = null
        val queued = AtomicLong()
        val sent = AtomicLong()

        fun open(timeoutMs: Int) {
            val s = if (tls) SSLSocketFactory.getDefault().createSocket() else Socket()
            socket = s
            try {
                network?.bindSocket(s)
                s.sendBufferSize = SEND_BUFFER_BYTES
                s.tcpNoDelay = true
                val t0 = System.nanoTime()
                s.connect(InetSocketAddress(host, port), timeoutMs)
                rttMs = ((System.nanoTime() - t0) / 1_000_000).toInt()
                if (s is SSLSocket) s.startHandshake()
                s.outputStream.write("PUBLISH $publish\n".toByteArray())
            } catch (e: IOException) {
                s.close()
                throw e
            }
            up = true
            thread(isDaemon = true, name = "stand-in uplink $label writer") { writeLoop(s) }
            thread(isDaemon = true, name = "stand-in uplink $label reader") { readLoop(s) }
        }

        private fun writeLoop(s: Socket) {
            val filler = ByteArray(CHUNK_BYTES)
            try {
                val out = s.outputStream
                while (up) {
                    val n = minOf(queued.get(), CHUNK_BYTES.toLong()).toInt()
                    if (n == 0) {
                        Thread.sleep(5)
                        continue
                    }
                    out.write(filler, 0, n)
                    queued.addAndGet(-n.toLong())
                    sent.addAndGet(n.toLong())
                }
            } catch (e: IOException) {
                drop(e.message ?: "Connection lost")
            } catch (_: InterruptedException) {
            }
        }

        // Ingest servers answer little; end of stream means the server hung up.
        private fun readLoop(s: Socket) {
            val buf = ByteArray(512)
            try {
                val input = s.inputStream
                while (input.read(buf) >= 0) Unit
                drop("Connection closed by server")
            } catch (e: IOException) {
                drop(e.message ?: "Connection lost")
            }
        }

        private fun drop(reason: String) {
            if (!up) return
            dropReason = reason
            up = false
            runCatching { socket?.close() }
        }

        fun close() {
            up = false
            runCatching { socket?.close() }
        }
    }

    private companion object {
        const val SEND_BUFFER_BYTES = 64 * 1024
        const val QUEUE_BYTES = 64 * 1024L
        const val CHUNK_BYTES = 16 * 1024
    }
}
