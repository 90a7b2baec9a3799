package com.meldenor.stream.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.meldenor.stream.core.devicestats.DeviceStats
import com.meldenor.stream.core.devicestats.ThermalSeverity
import com.meldenor.stream.core.devicestats.celsiusToFahrenheit
import com.meldenor.stream.core.devicestats.netPowerMilliWatts
import com.meldenor.stream.core.devicestats.shortLabel
import com.meldenor.stream.core.devicestats.thermalSeverity
import com.meldenor.stream.core.streaming.SrtlaLinkStat
import com.meldenor.stream.core.streaming.StreamInfo
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.UplinkStats
import com.meldenor.stream.core.streaming.aggregateBondedLinks
import com.meldenor.stream.core.streaming.shortLabel

import java.util.Locale

/**
 * Decide which [StatusHud] tag surfaces render. A master switch (`showPanel`) gates the whole panel;
 * inside it, the battery triplet and the network rate readout each toggle independently.
 */
fun resolveStatusHudVisibility(
    showPanel: Boolean,
    showBattery: Boolean,
    showNetworkStats: Boolean,
): StatusHudVisibility {
    // Every flag is forced off when the panel is hidden, so a sub-toggle can never render without
    // the master switch.
    if (!showPanel) return StatusHudVisibility(panelVisible = false, showBattery = false, showNetworkStats = false)
    return StatusHudVisibility(panelVisible = true, showBattery = showBattery, showNetworkStats = showNetworkStats)
}

/** Pure: formats the battery temperature in °F or °C, one decimal, US-locale. */
fun formatBatteryTemp(tempC: Float, useFahrenheit: Boolean): String =
    if (useFahrenheit) {
        "%.1f°F".format(Locale.US, celsiusToFahrenheit(tempC))
    } else {
        "%.1f°C".format(Locale.US, tempC)
    }

/**
 * Top-right on-preview readouts.
 *
 * - Battery triplet: `🔋 NN%`, net power in W, battery temperature. The net-power term is shown
 *   whenever [netPowerMilliWatts] yields a value; its tint encodes the drain direction
 *   (white neutral/discharging, green charging, yellow charging-but-draining).
 * - Thermal tag `HOT`/`OVERHEAT` from the platform thermal status, else `HEAT↓` while
 *   protection is active; `NET↓` while adaptive limiting is engaged on a live stream.
 * - Network readout: protocol/codec and live goodput → connection reason → total line →
 *   per-link bonded stats.
 */
@Composable
fun StatusHud(
    stats: DeviceStats,
    streamState: StreamState,
    modifier: Modifier = Modifier,
    protectionActive: Boolean = false,
    adaptiveLimiting: Boolean = false,
    streamInfo: StreamInfo? = null,
    bondingStats: List<SrtlaLinkStat> = emptyList(),
    uplinkStats: UplinkStats? = null,
    // Per-tag on-preview toggles; showPanel is the master switch.
    showPanel: Boolean = true,
    showBattery: Boolean = true,
    showNetworkStats: Boolean = true,
    // °F battery-temp toggle; false = °C.
    useFahrenheitTemp: Boolean = false,
) {
    val vis = resolveStatusHudVisibility(showPanel, showBattery, showNetworkStats)
    // Returning here skips all stats work and composition when the panel is off.
    if (!vis.panelVisible) return

    val severity = stats.thermalSeverity()
    val live = streamState as? StreamState.Live
    // Bonded-link aggregate for the live view (sum of the child SRT legs).
    val bonded = if (bondingStats.isNotEmpty()) bondedAggregate(bondingStats) else null

    // Thermal tag: the platform thermal label wins over the mitigation tag; below "hot" = quiet.
    val statusLabel = thermalLabel(stats.thermalStatus)
    // The thermal tag depends on neither showBattery nor showNetworkStats. It renders whenever the
    // panel itself is visible.
    val thermalTag = when {
        statusLabel != null -> statusLabel
        protectionActive -> "HEAT↓"
        else -> null
    }
    // This tint is only used when thermalTag is non-null. A platform label takes the battery
    // severity colour, while the HEAT↓ mitigation tag is always yellow.
    val thermalTint = when {
        statusLabel != null -> severityColor(severity)
        else -> HUD_YELLOW
    }
    // NET↓ needs both a live stream and adaptive limiting, so an adaptive flag left over after the
    // stream ends shows nothing.
    val netTagActive = live != null && adaptiveLimiting
    // Whether the battery region has anything to render.
    val hasBatteryContent =
        stats.batteryPercent != null || stats.batteryTempC != null || stats.netPowerMilliWatts() != null

    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // ── Top taglines, wrapping: battery triplet · thermal tag · net-adaptive tag ────────
        val tagRowVisible = statusHudTagRowVisible(
            vis.showBattery,
            vis.showNetworkStats,
            hasBatteryContent,
            thermalTag != null,
            netTagActive,
        )
        // The row is skipped when no tag would render, so the column holds no empty row above the
        // network readout.
        if (tagRowVisible) FlowRow(
            modifier = Modifier.widthIn(max = 320.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (vis.showBattery) {
                stats.batteryPercent?.let { pct ->
                    val charging = if (stats.charging) " ⚡" else ""
                    // The red low-battery tint applies at 15% and below, and only while not
                    // charging. Once charging it reverts to white.
                    val tint = if (pct <= 15 && !stats.charging) HUD_RED else Color.White
                    HudText("🔋 $pct%$charging", tint)
                }
                // Net battery power, rendered whenever it can be computed. The tint encodes the
                // drain direction (not a normal/warn/crit threshold): not charging → white,
                // charging → green, charging-but-draining → yellow.
                stats.netPowerMilliWatts()?.let { mw ->
                    val tint = when (netPowerTint(mw, stats.charging)) {
                        NetPowerTint.CHARGING -> HUD_GREEN
                        NetPowerTint.DRAINING_ON_POWER -> HUD_YELLOW
                        NetPowerTint.NEUTRAL -> Color.White
                    }
                    HudText(formatNetPowerW(mw), tint)
                }
                stats.batteryTempC?.let { t ->
                    HudText(
                        formatBatteryTemp(t, useFahrenheitTemp),
                        severityColor(severity),
                    )
                }
            }
            if (thermalTag != null) HudText(thermalTag, thermalTint)
            // NET↓ — low-network adaptation engaged.
            if (vis.showNetworkStats && netTagActive) HudText("NET↓", HUD_YELLOW)
        }
        // Network readout: stream line, connection reason, total line, per-link lines.
        if (vis.showNetworkStats) {
            // Negotiated session line — "SRTLA/H265 @label" bonded, "RTMP/H264 @label" single leg.
            // The goodput figure is clamped to the bonded aggregate so it never exceeds the
            // link ceiling.
            val agg = bonded?.mbps
            // Goodput is only shown while live. agg is null when there are no bonding stats, and
            // clampBondedGoodput then passes the goodput through uncapped.
            val goodput = if (live != null) clampBondedGoodput(uplinkStats?.goodputKbps, agg) else null
            formatStreamLine(streamInfo, goodput)?.let {
                Text(
                    text = it,
                    color = Color.White,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 320.dp),
                )
            }
            // Connection-failure reason in thin red text while reconnecting or failed;
            // up to two lines, then ellipsised.
            streamConnectionReason(streamState)?.let {
                Text(
                    text = it,
                    color = HUD_RED,
                    textAlign = TextAlign.End,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 240.dp),
                )
            }
            if (live != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One total-output line: direct path uses the uplink's send rate, or the
                    // encoder bitrate when there are no uplink stats; bonded path uses the
                    // SRTLA aggregate and its RTT.
                    val netMbps = hudUplinkMbps(
                        isBondedPath = streamInfo?.isBonded == true,
                        bondedAgg = bonded,
                        uplink = uplinkStats,
                        encoderBitrateBps = live.stats.bitrateBps,
                    )
                    val rttMs = when {
                        // The bonded RTT is the aggregate's best leg RTT, not an average across
                        // legs.
                        streamInfo?.isBonded == true -> bonded?.rttMs
                        else -> uplinkStats?.rttMs
                    }
                    // Prefix: "Bonded " on the bonded path, else the network's short label, or "Net ".
                    val bondedPath = streamInfo?.isBonded == true
                    val net = when {
                        // The trailing space in these prefixes is trimmed by
                        // formatBondedTotalLine.
                        bondedPath -> "Bonded "
                        else -> stats.network.shortLabel()?.let { "$it " } ?: "Net "
                    }
                    // The whole total line turns yellow while thermal protection or adaptive
                    // limiting is active, matching the tag colours above.
                    HudText(
                        formatBondedTotalLine(
                            net = net,
                            mbps = netMbps,
                            // Sum of the bonded legs' bytes, else the uplink's total.
                            totalBytes = resolveTotalBytes(bondingStats, uplinkStats),
                            rttMs = rttMs,
                            // Direct-path packet-loss counter.
                            lostPackets = uplinkStats?.packetsLost,
                        ),
                        if (protectionActive || adaptiveLimiting) HUD_YELLOW else Color.White,
                    )
                }
            }
            // Per-link breakdown (RTT / rate / bytes) while live; offline legs in yellow.
            if (live != null) bondingStats.forEach { link ->
                HudText(
                    text = formatBondedLinkLine(link),
                    color = if (link.connected) Color.White else HUD_YELLOW,
                )
            }
        }
    }
}

@Composable
private fun HudText(text: String, color: Color) {
    Text(text = text, color = color, textAlign = TextAlign.End)
}

/**
 * Direct-path on-preview uplink read, in Mbps: the uplink's `sendKbps` when uplink stats are
 * present, otherwise the encoder bitrate.
 */
fun directUplinkMbps(uplink: UplinkStats?, encoderBitrateBps: Long): Double =
    uplink?.let { it.sendKbps / 1000.0 } ?: (encoderBitrateBps / 1_000_000.0)

// Pure decision: which uplink rate the HUD live readout shows. The bonded branch reads the
// bonding aggregate (absent → 0.0); the direct branch reads [directUplinkMbps].
fun hudUplinkMbps(isBondedPath: Boolean, bondedAgg: BondedAggregate?, uplink: UplinkStats?, encoderBitrateBps: Long): Double =
    when {
        // A bonded path without an aggregate reads 0.0, which is below the rate floor, so the
        // total line omits its rate part rather than showing zero.
        isBondedPath -> bondedAgg?.mbps ?: 0.0
        else -> directUplinkMbps(uplink, encoderBitrateBps = encoderBitrateBps)
    }

/** Sum of the bonded legs: total rate in Mbps and the best leg's RTT. */
data class BondedAggregate(val mbps: Double, val rttMs: Int?)

/** Bonded-link aggregate: total bitrate of the child SRT legs in Mbps, plus the best RTT. */
fun bondedAggregate(links: List<SrtlaLinkStat>): BondedAggregate {
    val aggregate = aggregateBondedLinks(links)
    // bps are divided down to Mbps, so 3_200_000 bps gives 3.2.
    return BondedAggregate(aggregate.totalBitrateBps / 1_000_000.0, aggregate.bestRttMs)
}

private const val BONDED_RATE_FLOOR_MBPS = 0.05

/**
 * A zero RTT prints as "<1ms" rather than "0ms".
 */
fun rttText(rttMs: Int): String = if (rttMs == 0) "<1ms" else "${rttMs}ms"

/** Total transmitted bytes on the current path: the sum of the bonded legs' bytes, else the
 *  uplink's `totalBytes`, else 0. */
fun resolveTotalBytes(bondingStats: List<SrtlaLinkStat>, uplink: UplinkStats?): Long =
    when {
        // The bonded legs' byte sum takes precedence even when uplink stats are also present.
        bondingStats.isNotEmpty() -> bondingStats.sumOf { it.bytesTotal }
        uplink != null -> uplink.totalBytes
        else -> 0L
    }

/** The total line: network prefix, RTT, rate (from the floor up), lost packets (when > 0) and the
 *  total data volume (when > 0). A missing part is omitted, never the whole line. */
fun formatBondedTotalLine(
    net: String,
    mbps: Double,
    totalBytes: Long,
    rttMs: Int? = null,
    lostPackets: Int? = null,
): String {
    val parts = buildList {
        // The prefix arrives with a trailing space ("Bonded ", "Net "), and joinToString adds its
        // own separator, so the space is trimmed to avoid a double gap. A blank prefix is dropped
        // entirely and the line starts at the RTT part.
        if (net.isNotBlank()) add(net.trimEnd())
        rttMs?.let { add("· RTT ${rttText(it)}") }
        // Rates under the floor would round to "↑ 0.0 Mbps", so the rate part is omitted instead.
        if (mbps >= BONDED_RATE_FLOOR_MBPS) add("↑ %.1f Mbps".format(Locale.US, mbps))
        // Lost-packet counter only once something was lost.
        if (lostPackets != null && lostPackets > 0) add("· lost $lostPackets")
        if (totalBytes > 0L) add("· ${formatDataVolume(totalBytes)}")
    }
    return parts.joinToString(" ")
}

/** Per-link slice line drawn under the aggregate:
 *  "WiFi · RTT 25ms ↑ 0.7 Mbps · 12.4 MB". Disconnected links
 *  show as "offline" so a dropped leg is visible at stream-time. */
fun formatBondedLinkLine(link: SrtlaLinkStat): String {
    val label = bondedLinkLabel(link.label)
    val parts = buildList {
        if (!link.connected) {
            add(label)
            add("offline")
        } else {
            add(label)
            // A negative RTT is left out of the link line. An RTT of 0 prints as "<1ms".
            if (link.rttMs >= 0) add("· RTT ${rttText(link.rttMs)}")
            val mbps = link.bitrateBps / 1_000_000.0
            // Suppress near-zero rates with a floor check so an idle
            // leg doesn't print "↑ 0.0 Mbps".
            if (mbps >= BONDED_RATE_FLOOR_MBPS) add("↑ %.1f Mbps".format(Locale.US, mbps))
        }
        // Bytes are appended after either branch, so an offline leg still shows the volume it
        // sent, e.g. "Cell offline · 12.4 MB".
        val bytes = link.bytesTotal.takeIf { it > 0L }
        if (bytes != null) add("· ${formatDataVolume(bytes)}")
    }
    return parts.joinToString(" ")
}

/** Data volume: MB to one decimal; from 999.95 MB on it rolls over to GB with two decimals,
 *  so a just-under-1000 value can't print "1000.0 MB". 900 MB reads "900.0 MB", 1200 MB "1.20 GB". */
fun formatDataVolume(bytes: Long): String {
    // Units are decimal (10^6 bytes per MB). For example, 12_400_000 bytes reads "12.4 MB".
    val mb = bytes / 1_000_000.0
    return if (mb >= 999.95) "%.2f GB".format(Locale.US, bytes / 1_000_000_000.0)
    else "%.1f MB".format(Locale.US, mb)
}

/** HUD label for a bonded link id: `"cell"`/`"wifi"`/`"usb"` map to fixed labels; other ids
 *  get their first letter capitalised. */
fun bondedLinkLabel(id: String): String = when (id.lowercase(Locale.US)) {
    "cell" -> "Cell"
    "wifi" -> "WiFi"
    "usb" -> "USB"
    else -> id.replaceFirstChar { it.uppercase() }
}

/** Connection-failure reason for the readout while reconnecting or failed; null when there is
 *  none or it is blank. */
fun streamConnectionReason(state: StreamState): String? = when (state) {
    is StreamState.Failed -> state.reason
    is StreamState.Reconnecting -> state.reason
    else -> null
}.takeIf { !it.isNullOrBlank() }

/** Display string for the negotiated stream line: "SRTLA" for a bonded path, else the protocol
 *  label; then the codec short label and "@label" when a label is set. */
fun formatStreamHudLine(info: StreamInfo?): String? {
    if (info == null) return null
    // A bonded session always reads "SRTLA", whatever the underlying protocol label is.
    val proto = if (info.isBonded) "SRTLA" else info.protocol.label
    val head = "$proto/${info.codec.shortLabel}"
    // A null or blank label is dropped, giving "RTMP/H264" rather than "RTMP/H264 @".
    return listOfNotNull(head, info.label?.takeIf { it.isNotBlank() }?.let { "@$it" }).joinToString(" ")
}

/** Pure: cap the goodput readout at the bonded aggregate. Returns `goodputKbps` untouched when
 *  there is no bonded baseline (`bondedSumMbps` null or ≤ 0) or no goodput. */
fun clampBondedGoodput(goodputKbps: Int?, bondedSumMbps: Double?): Int? {
    if (bondedSumMbps == null || bondedSumMbps <= 0.0 || goodputKbps == null) return goodputKbps
    // The aggregate is converted from Mbps to kbps before capping. For example, 3.2 Mbps gives a
    // 3200 kbps cap, so a goodput of 3500 reads 3200. toInt truncates the cap toward zero.
    return goodputKbps.coerceAtMost((bondedSumMbps * 1000.0).toInt())
}

fun formatStreamLine(info: StreamInfo?, goodputKbps: Int?): String? {
    val head = formatStreamHudLine(info) ?: return null
    // The 50 kbps cut-off equals BONDED_RATE_FLOOR_MBPS (0.05 Mbps). Below it, "%.1f" would print
    // "↑ 0.0 Mbps", so only the head is returned.
    return if (goodputKbps != null && goodputKbps >= 50) {
        "$head ↑ %.1f Mbps".format(Locale.US, goodputKbps / 1000.0)
    } else head
}

/** Sub-watt dead band: a net-power reading within ±1 W reads as neutral. */
const val NET_POWER_DEADBAND_MW = 1000

/** Colour role of the net-power readout: charging, drawing from the battery while on power, or neither. */
enum class NetPowerTint { CHARGING, DRAINING_ON_POWER, NEUTRAL }

/** Pure: tint for the battery-region net-power readout. [milliWatts] is signed (negative = draining). */
fun netPowerTint(milliWatts: Int, charging: Boolean): NetPowerTint = when {
    // A device that is not charging is always NEUTRAL, so discharging never tints. While charging,
    // +1500 mW reads CHARGING, -800 mW falls in the dead band and reads NEUTRAL, and -1200 mW
    // reads DRAINING_ON_POWER.
    !charging -> NetPowerTint.NEUTRAL
    milliWatts >= NET_POWER_DEADBAND_MW -> NetPowerTint.CHARGING
    milliWatts <= -NET_POWER_DEADBAND_MW -> NetPowerTint.DRAINING_ON_POWER
    else -> NetPowerTint.NEUTRAL
}

/** Pure: the device-stats net-power figure with a " W" unit. */
fun formatNetPowerW(milliWatts: Int): String = "${com.meldenor.stream.core.devicestats.formatNetPowerW(milliWatts)} W"

/**
 * The status values follow Android's PowerManager thermal status ordering. 0–2 (none, light,
 * moderate) return null, so the caller falls back to HEAT↓ or shows no tag.
 */
private fun thermalLabel(status: Int): String? = when (status) {
    3 -> "HOT" // THERMAL_STATUS_SEVERE
    4, 5, 6 -> "OVERHEAT" // CRITICAL / EMERGENCY / SHUTDOWN
    else -> null
}

// HUD-line color roles.
private val HUD_GREEN = Color(0xFF4CAF50)
private val HUD_YELLOW = Color(0xFFFFC107)
private val HUD_RED = Color(0xFFF44336)

private fun severityColor(severity: ThermalSeverity): Color = when (severity) {
    ThermalSeverity.OK -> HUD_GREEN
    ThermalSeverity.WARN -> HUD_YELLOW
    ThermalSeverity.CRIT -> HUD_RED
}

/** Whether the top tag row renders at all: true iff at least one tag family (battery triplet,
 *  thermal, net) would actually render. Battery and net are gated by their toggle and their own
 *  data-presence flag; the net-adaptive tag rides the `showNetworkStats` group, same as the
 *  readout beneath it. */
fun statusHudTagRowVisible(
    showBattery: Boolean,
    showNetworkStats: Boolean,
    hasBatteryContent: Boolean,
    hasThermalTag: Boolean,
    hasNetTag: Boolean,
): Boolean =
    (showBattery && hasBatteryContent) || hasThermalTag || (showNetworkStats && hasNetTag)
