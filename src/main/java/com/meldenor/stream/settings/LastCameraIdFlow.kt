/*
 * Turns Preferences snapshots into a nullable String stream; each collect subscribes to source and
 * passes snapshots through LastCameraIdFlowCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastCameraIdFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LastCameraIdFlowCollector(collector))
    }
}
