/*
 * Exposes the video stabilization setting as a Boolean flow, collecting upstream preferences anew
 * for each collector and mapping every snapshot.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class VideoStabilizationFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(VideoStabilizationFlowCollector(collector))
    }
}
