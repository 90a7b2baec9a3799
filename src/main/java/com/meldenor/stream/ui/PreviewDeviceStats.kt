package com.meldenor.stream.ui

import com.meldenor.stream.core.devicestats.DeviceStats

internal class PreviewDeviceStats : suspend (DeviceStats, Int?) -> DeviceStats {

    override suspend fun invoke(stats: DeviceStats, batteryLevel: Int?): DeviceStats {
        // A null battery level is written as given and replaces any earlier value.
        return stats.copy(batteryLevel = batteryLevel)
    }

}
