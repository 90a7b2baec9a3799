package com.meldenor.stream.core.streaming

/**
 * Bitrate range the encoder may use. The top is the profile's bitrate, lowered by the adaptive cap
 * (when adaptive bitrate is on and the cap is set) and by the thermal ceiling (always). With
 * adaptive bitrate off the range is the top alone; a floor above the top is capped to it.
 */
internal fun bitrateBounds(profileBps: Int, adaptive: Boolean, floorBps: Int, capBps: Int, ceilingBps: Int): IntRange {
    var top = profileBps
    if (adaptive && capBps > 0) top = minOf(top, capBps)
    if (ceilingBps > 0) top = minOf(top, ceilingBps)
    val floor = if (adaptive) minOf(floorBps, top) else top
    return floor..top
}

/** Steps down by a quarter while the uplink can't keep up; creeps back up by a tenth once it has kept up for a while. */
internal fun nextAdaptiveBitrate(currentBps: Int, bounds: IntRange, congested: Boolean, calmWindows: Int): Int {
    val next = when {
        congested -> currentBps - currentBps / 4
        calmWindows >= ABR_CALM_WINDOWS_TO_RAISE -> currentBps + maxOf(currentBps / 10, ABR_MIN_RAISE_BPS)
        else -> currentBps
    }
    return next.coerceIn(bounds.first, bounds.last)
}

/** Calm one-second windows before the bitrate may rise again. */
internal const val ABR_CALM_WINDOWS_TO_RAISE = 5
private const val ABR_MIN_RAISE_BPS = 100_000
