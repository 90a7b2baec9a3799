/*
 * Turns a stream of stored preferences into a stream of the keep-screen-on flag by wrapping each
 * downstream collector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class KeepScreenOnFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a fresh collection of upstream.
        upstream.collect(KeepScreenOnFlowCollector(collector))
    }
}
