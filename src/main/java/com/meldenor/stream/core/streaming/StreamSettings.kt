package com.meldenor.stream.core.streaming

import java.net.URI

enum class StreamProtocol(val label: String, internal val defaultPort: Int?) {
    RTMP("RTMP", 1935),
    RTMPS("RTMPS", 443),
    // SRT has no well-known port: the destination must name one.
    SRT("SRT", null),
}

enum class VideoCodec(internal val mimeType: String) {
    H264("video/avc"),
    H265("video/hevc"),
}

val VideoCodec.shortLabel: String
    get() = when (this) {
        VideoCodec.H264 -> "H264"
        VideoCodec.H265 -> "H265"
    }

/** The path the stream leaves by: one connection, or SRTLA bonding across the device's links. */
enum class StreamEgress { DIRECT, BONDED }

/**
 * One profile's stream. [url] is the ingest server (`rtmp://host/app`, `rtmps://…`, `srt://host:port`);
 * its scheme picks the protocol.
 */
data class StreamSettings(
    val url: String = "",
    val streamKey: String = "",
    /** Bond over SRTLA; only SRT destinations can. */
    val bonding: Boolean = false,
    val codec: VideoCodec = VideoCodec.H264,
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val videoBitrateKbps: Int = 6000,
    val audioBitrateKbps: Int = 128,
) {
    val effectiveEgress: StreamEgress
        get() = if (bonding && endpoint()?.protocol == StreamProtocol.SRT) StreamEgress.BONDED else StreamEgress.DIRECT

    fun isStartable(): Boolean = endpoint() != null
}

data class StreamProfile(val id: String, val name: String, val settings: StreamSettings)

internal data class StreamEndpoint(val protocol: StreamProtocol, val host: String, val port: Int, val path: String)

/** The destination [StreamSettings.url] names, or null when it names none this app can reach. */
internal fun StreamSettings.endpoint(): StreamEndpoint? {
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
    val protocol = StreamProtocol.entries.firstOrNull { it.name.equals(uri.scheme, ignoreCase = true) } ?: return null
    val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
    val port = if (uri.port in 1..65535) uri.port else protocol.defaultPort ?: return null
    return StreamEndpoint(protocol, host, port, uri.rawPath.orEmpty())
}
