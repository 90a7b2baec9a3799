/*
 * Checks the status HUD's pure formatting and decision functions. These cover aggregating bonded
 * links and their text lines, the stream and total lines, byte and elapsed formatting, and the
 * battery power tint and visibility rules.
 */
package com.meldenor.stream.overlay

import com.meldenor.stream.core.streaming.SrtlaLinkStat
import com.meldenor.stream.core.streaming.StreamInfo
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.UplinkStats
import com.meldenor.stream.core.streaming.VideoCodec
import com.meldenor.stream.ui.formatElapsed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StatusHudTest {

    @Test
    fun streamTotalAndLinkLines() {
        val links = listOf(
            SrtlaLinkStat("wifi", true, 25, 2_500_000, 300_000_000),
            SrtlaLinkStat("cell", false, 40, 900_000, 12_400_000),
        )
        val agg = bondedAggregate(links)
        // Only the online link counts: the offline cell's 0.9 Mbps and 40 ms are left out.
        assertEquals(BondedAggregate(2.5, 25), agg)
        val bonded = StreamInfo(VideoCodec.H265, StreamProtocol.RTMP, isBonded = true, label = "Main")
        // Goodput is capped at the bonded aggregate.
        assertEquals("SRTLA/H265 @Main ↑ 2.5 Mbps", formatStreamLine(bonded, clampBondedGoodput(3500, agg.mbps)))
        // A blank label adds no @ part, and no rate follows here.
        assertEquals("RTMP/H264", formatStreamLine(StreamInfo(VideoCodec.H264, StreamProtocol.RTMP, false, " "), 40))
        // With no stream info there is no line at all.
        assertNull(formatStreamLine(null, 4000))

        // 312.4 MB is the sum of the two links' bytes, 300 MB plus 12.4 MB.
        val total = resolveTotalBytes(links, UplinkStats(null, 10, 0, 100, 5))
        assertEquals("Bonded · RTT 25ms ↑ 2.5 Mbps · lost 3 · 312.4 MB", formatBondedTotalLine("Bonded ", agg.mbps, total, 25, 3))
        // 0.01 Mbps and 0 bytes add no rate or volume parts, and 0 ms reads as <1ms.
        assertEquals("· RTT <1ms", formatBondedTotalLine("", 0.01, 0, rttMs = 0, lostPackets = 0))
        assertEquals("WiFi · RTT 25ms ↑ 2.5 Mbps · 300.0 MB", formatBondedLinkLine(links[0]))
        assertEquals("Cell offline · 12.4 MB", formatBondedLinkLine(links[1]))
        // 999 950 000 bytes rounds up to 1.00 GB rather than showing as MB.
        assertEquals("1.00 GB", formatDataVolume(999_950_000))
        // 3 661 000 ms is 1 h 1 min 1 s.
        assertEquals("1:01:01", formatElapsed(3_661_000))
    }

    @Test
    fun batteryReadoutTintsAndVisibility() {
        // +1500 mW while charging tints as charging.
        assertEquals(NetPowerTint.CHARGING, netPowerTint(1500, charging = true))
        assertEquals(NetPowerTint.DRAINING_ON_POWER, netPowerTint(-1200, charging = true))
        // A −800 mW draw on power stays neutral while −1200 mW is flagged, and on battery any draw
        // is neutral.
        assertEquals(NetPowerTint.NEUTRAL, netPowerTint(-800, charging = true))
        assertEquals(NetPowerTint.NEUTRAL, netPowerTint(-5000, charging = false))
        assertEquals("+2.3 W", formatNetPowerW(2300))
        // 38 °C × 9/5 + 32 = 100.4 °F.
        assertEquals("100.4°F", formatBatteryTemp(38f, useFahrenheit = true))
        assertEquals(StatusHudVisibility(false, false, false), resolveStatusHudVisibility(false, true, true))
        assertEquals(false, statusHudTagRowVisible(true, false, false, false, true))
    }
}
