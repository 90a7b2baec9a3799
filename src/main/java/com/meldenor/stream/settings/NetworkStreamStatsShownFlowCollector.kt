/*
 * Adapts a Boolean collector to accept Preferences, forwarding the network stream stats flag for
 * each value it receives.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NetworkStreamStatsShownFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // A missing key reads as true, so the stats show until the flag is explicitly stored as
        // false.
        val mapped = prefs[AppSettingsStore.KEY_SHOW_NETWORK_STREAM_STATS] ?: true
        downstream.emit(mapped)
    }
}
