/*
 * Maps a Preferences stream to a Boolean stream by wrapping the caller's collector in
 * NetworkStreamStatsShownFlowCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NetworkStreamStatsShownFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call starts a fresh upstream collection, and values pass through the
        // wrapper one at a time, in order.
        upstream.collect(NetworkStreamStatsShownFlowCollector(collector))
    }
}
