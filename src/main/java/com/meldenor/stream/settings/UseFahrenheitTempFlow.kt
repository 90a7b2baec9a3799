/*
 * Provides a Boolean stream of the Fahrenheit setting by routing each upstream Preferences value
 * through UseFahrenheitTempFlowCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UseFahrenheitTempFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream emit suspends until the downstream collector returns, so values are never
        // buffered.
        upstream.collect(UseFahrenheitTempFlowCollector(collector))
    }
}
