/*
 * Turns Preferences snapshots into a Boolean stream; each collect subscribes to source and passes
 * snapshots through LooksEnabledFlowCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LooksEnabledFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LooksEnabledFlowCollector(collector))
    }
}
