/*
 * Exposes a Boolean stream read from a Preferences stream by handing off to the showBatteryStats
 * extension.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BatteryStatsShownFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call re-collects upstream, so nothing is cached between collectors.
        upstream.showBatteryStats().collect(collector)
    }
}
