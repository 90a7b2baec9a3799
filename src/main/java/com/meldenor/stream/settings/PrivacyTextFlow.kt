/*
 * Turns a Preferences stream into a String stream, with PrivacyTextFlowCollector doing the lookup
 * for each value.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrivacyTextFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Upstream errors and cancellation reach the caller unchanged, since nothing here catches
        // them.
        upstream.collect(PrivacyTextFlowCollector(collector))
    }
}
