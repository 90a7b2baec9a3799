/*
 * Runs a loopback TCP server on a free port that accepts any number of connections. Each
 * connection is drained on its own daemon thread, while atomics keep the byte and connection
 * totals for the test thread to read. Setting reading to false stops the draining so the sender's
 * writes back up. dropClients and close end connections from this side.
 */
package com.meldenor.stream.core.streaming

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** Stand-in for an ingest server (tests only): a local TCP listener that counts what it receives. */
class IngestListener : Closeable {
    /**
     * Created unbound so the receive buffer is set before bind; sockets accepted from this server
     * take its receive buffer setting.
     */
    private val server = ServerSocket().apply {
        // Small, so a listener that stops reading backs the sender up quickly.
        receiveBufferSize = 4096
        // Port 0 lets the system pick a free port, which port reads back.
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    }
    private val clients = CopyOnWriteArrayList<Socket>()
    val port: Int get() = server.localPort
    val received = AtomicLong()
    val connections = AtomicInteger()
    @Volatile var reading = true

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept throws once the server is closed, which becomes null and ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                clients += client
                // Never decremented, so it counts every accept since the listener was created.
                connections.incrementAndGet()
                thread(isDaemon = true) { drain(client) }
            }
        }
    }

    private fun drain(client: Socket) {
        val buf = ByteArray(8192)
        runCatching {
            while (true) {
                if (!reading) {
                    // While paused nothing is read and the socket buffer fills, so the sender's
                    // writes stall.
                    Thread.sleep(10)
                    continue
                }
                val n = client.getInputStream().read(buf)
                // A read of -1 is the peer closing. A close from dropClients makes the read throw
                // instead, and runCatching absorbs it.
                if (n < 0) break
                received.addAndGet(n.toLong())
            }
        }
    }

    /** Hangs up on every connected client. */
    fun dropClients() {
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    override fun close() {
        // The server is closed first so no new client is accepted while the existing ones are hung
        // up.
        server.close()
        dropClients()
    }
}
