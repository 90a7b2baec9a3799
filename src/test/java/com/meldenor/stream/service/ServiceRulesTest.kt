/*
 * Checks the foreground service's pure helpers. These are the notification status line built from
 * stream state, stream info, network and bonded links; the foreground service type mask; the
 * refresh action; and the heartbeat delay.
 */
package com.meldenor.stream.service

import android.content.pm.ServiceInfo
import com.meldenor.stream.core.devicestats.NetworkType
import com.meldenor.stream.core.streaming.SrtlaLinkStat
import com.meldenor.stream.core.streaming.StreamInfo
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.StreamStats
import com.meldenor.stream.core.streaming.VideoCodec
import org.junit.Assert.assertEquals
import org.junit.Test

class ServiceRulesTest {

    @Test
    fun notificationStatusLine() {
        val info = StreamInfo(VideoCodec.H265, StreamProtocol.RTMP, isBonded = true, label = "Cam")
        val links = listOf(SrtlaLinkStat("wifi", true, 20, 1_000_000, 12_400_000))
        val live = StreamState.Live(StreamStats(bitrateBps = 2_500_000, elapsedMs = 3_661_000))
        // Elapsed 3 661 000 ms shows as 1:01:01, followed by network and rate, codec, label and
        // the links' 12.4 MB.
        assertEquals(
            "🔴 LIVE 1:01:01 · WiFi 2.5 Mbps · H265 · @Cam · 12.4 MB",
            statusText(live, info, NetworkType.WIFI, links, null),
        )
        // 999 999 bps shows as 999 kbps, so the value is truncated, not rounded. No stream info
        // and no network add no further parts.
        assertEquals("🔴 LIVE 0:00:00 · 999 kbps", statusText(StreamState.Live(StreamStats(999_999)), null, NetworkType.NONE, emptyList(), null))
        // Reconnecting shows the attempt number but not the reason.
        assertEquals("🔴 Reconnecting (#2) · H265 · @Cam", statusText(StreamState.Reconnecting(2, "timeout"), info, NetworkType.WIFI, links, null))
        // A failed stream shows only Stopping….
        assertEquals("Stopping…", statusText(StreamState.Failed("x"), info, NetworkType.WIFI, links, null))
    }

    @Test
    fun foregroundTypesAndRefreshAction() {
        val camMic = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // Camera and microphone are always in this mask; here MEDIA_PLAYBACK is added.
        assertEquals(camMic or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, typesFor(true, true, false, true))
        // With the third flag set, MEDIA_PLAYBACK is left out.
        assertEquals(camMic, typesFor(true, true, true, true))
        // A failed mediaPlayback declare falls back to specialUse where the platform has it.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, typesFor(false, true, true, true))
        // All flags false gives no type at all.
        assertEquals(0, typesFor(false, false, false, false))

        assertEquals(RefreshAction.START_SERVICE, refreshAction(true, false, false))
        assertEquals(RefreshAction.START_FOREGROUND_SERVICE, refreshAction(false, true, true))
        assertEquals(RefreshAction.NO_OP_SUCCESS, refreshAction(false, true, false))
        assertEquals(RefreshAction.NO_OP_FAILURE, refreshAction(false, false, true))
        // With false, the next heartbeat comes 2 000 ms later.
        assertEquals(2_000L, foregroundHeartbeatNextDelayMs(false, FOREGROUND_ENSURE_RUNNING_INTERVAL_MS, FOREGROUND_ENSURE_RUNNING_RETRY_MS))
    }
}
