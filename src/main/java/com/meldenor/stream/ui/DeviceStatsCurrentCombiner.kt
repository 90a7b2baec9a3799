package com.meldenor.stream.ui

import com.meldenor.stream.core.devicestats.DeviceStats

internal class DeviceStatsCurrentCombiner : suspend (DeviceStats, Int?) -> DeviceStats {

    override suspend fun invoke(stats: DeviceStats, currentRaw: Int?): DeviceStats {
        // A null current reading is written as given and replaces any earlier value.
        return stats.copy(currentRaw = currentRaw)
    }

}
