package com.meldenor.stream.core.streaming

import android.view.Surface

/** What the running stream negotiated; [label] is the profile's name. */
data class StreamInfo(
    val codec: VideoCodec,
    val protocol: StreamProtocol,
    val isBonded: Boolean,
    val label: String?,
)

/** The surface the compositor renders the outgoing picture into. */
data class EncoderSurface(val surface: Surface, val width: Int, val height: Int)

/** Whole-uplink figures; null where the transport can't tell. */
data class UplinkStats(
    val goodputKbps: Int?,
    val rttMs: Int?,
    val packetsLost: Int?,
    val sendKbps: Int,
    val totalBytes: Long,
)

/** One SRTLA leg; [rttMs] is negative when unknown. */
data class SrtlaLinkStat(
    val label: String,
    val connected: Boolean,
    val rttMs: Int,
    val bitrateBps: Long,
    val bytesTotal: Long,
)

data class BondedLinksAggregate(val totalBitrateBps: Long, val bestRttMs: Int?)

/** Sum of the connected legs' rates, and the best RTT among legs that know theirs. */
fun aggregateBondedLinks(links: List<SrtlaLinkStat>): BondedLinksAggregate {
    val up = links.filter { it.connected }
    return BondedLinksAggregate(
        totalBitrateBps = up.sumOf { it.bitrateBps },
        bestRttMs = up.map { it.rttMs }.filter { it >= 0 }.minOrNull(),
    )
}
