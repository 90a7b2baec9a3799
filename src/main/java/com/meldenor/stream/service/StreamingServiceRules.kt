/*
 * Pure decision and formatting helpers for the streaming service. They decide how a refresh treats
 * the service, whether a start is refused, which foreground-service types to declare, and what the
 * notification status line says. They hold no state; callers pass every input, apart from the
 * API-level default in typesFor.
 */
package com.meldenor.stream.service

import android.annotation.SuppressLint
import android.content.pm.ServiceInfo
import android.os.Build
import com.meldenor.stream.core.devicestats.NetworkType
import com.meldenor.stream.core.devicestats.shortLabel
import com.meldenor.stream.core.streaming.SrtlaLinkStat
import com.meldenor.stream.core.streaming.StreamInfo
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.UplinkStats
import com.meldenor.stream.core.streaming.shortLabel
import com.meldenor.stream.overlay.formatDataVolume
import com.meldenor.stream.overlay.resolveTotalBytes
import com.meldenor.stream.ui.formatElapsed
import java.util.Locale

/**
 * A running service is always just started again. Otherwise an active duty needs a fresh
 * foreground start, and if that is not allowed the result is a failure. Example: not running,
 * fresh start not allowed and a duty active gives NO_OP_FAILURE.
 */
internal fun refreshAction(
    isRunning: Boolean,
    allowFreshForegroundStart: Boolean,
    anyDutyActive: Boolean,
): RefreshAction = when {
    isRunning -> RefreshAction.START_SERVICE
    allowFreshForegroundStart ->
        if (anyDutyActive) RefreshAction.START_FOREGROUND_SERVICE else RefreshAction.NO_OP_SUCCESS
    else ->
        if (anyDutyActive) RefreshAction.NO_OP_FAILURE else RefreshAction.NO_OP_SUCCESS
}

internal fun serviceStartRefused(stopRequested: Boolean, exitedByOperator: Boolean): Boolean =
    stopRequested || exitedByOperator

/** bps → kbps / Mbps。 */
fun formatBitrate(bps: Long): String {
    // Integer division truncates. For example, 2_500_000 gives 2500 kbps, shown as "2.5 Mbps", and
    // 999_999 gives "999 kbps". Locale.US keeps the decimal separator a dot.
    val kbps = bps / 1000
    return if (kbps >= 1000) "%.1f Mbps".format(Locale.US, kbps / 1000.0)
    else "$kbps kbps"
}

@SuppressLint("InlinedApi")
internal fun typesFor(
    isLive: Boolean,
    audioDutyActive: Boolean,
    mediaPlaybackDeclareFailed: Boolean,
    specialUseSupported: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
): Int {
    var t = 0
    if (isLive) t = t or (
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    )
    if (audioDutyActive && !mediaPlaybackDeclareFailed) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
    // Special use is only a fallback when no other type applies, and only on API 34 and up, so
    // below that the result can be 0. Example: not live, audio active but its declaration failed
    // gives SPECIAL_USE on API 34.
    if (t == 0 && specialUseSupported) t = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
    return t
}

internal fun statusText(
    state: StreamState,
    info: StreamInfo?,
    network: NetworkType,
    bondingStats: List<SrtlaLinkStat>,
    uplinkStats: UplinkStats?,
): String {
    val codecLabel = info?.codec?.shortLabel
    val cameraLabel = info?.label?.takeIf { it.isNotBlank() }?.let { "@$it" }
    return when (state) {
        is StreamState.Live -> {
            val net = network.shortLabel()?.let { "$it " }.orEmpty()
            val bitrate = "$net${formatBitrate(state.stats.bitrateBps)}"
            // A total of zero or less is dropped, and listOfNotNull also drops a missing codec or
            // camera label.
            val total = resolveTotalBytes(bondingStats, uplinkStats).takeIf { it > 0 }
                ?.let { formatDataVolume(it) }
            listOfNotNull(
                "🔴 LIVE ${formatElapsed(state.stats.elapsedMs)}",
                bitrate,
                codecLabel,
                cameraLabel,
                total,
            ).joinToString(" · ")
        }
        is StreamState.Connecting ->
            listOfNotNull("🔴 Connecting…", codecLabel, cameraLabel).joinToString(" · ")
        is StreamState.Reconnecting ->
            listOfNotNull("🔴 Reconnecting (#${state.attempt})", codecLabel, cameraLabel).joinToString(" · ")
        is StreamState.Idle, is StreamState.Failed -> "Stopping…"
    }
}
