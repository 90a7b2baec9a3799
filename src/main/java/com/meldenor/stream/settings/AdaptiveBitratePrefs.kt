package com.meldenor.stream.settings

/** Bounds of the adaptive bitrate: a floor, and a cap where 0 means no extra cap. */
object AdaptiveBitratePrefs {
    const val DEFAULT_MIN_BITRATE_KBPS = 800
    const val DEFAULT_MAX_BITRATE_KBPS = 0

    /**
     * Applies the settings screen's rule to a stored pair: a floor of 0 or less becomes the
     * default floor, a cap of 0 or less means no cap, and a cap below the floor is raised to it.
     */
    fun reconcile(minKbps: Int, maxKbps: Int): Pair<Int, Int> {
        val floor = minKbps.takeIf { it > 0 } ?: DEFAULT_MIN_BITRATE_KBPS
        val cap = if (maxKbps <= 0) DEFAULT_MAX_BITRATE_KBPS else maxOf(maxKbps, floor)
        return floor to cap
    }
}
