/*
 * Wraps a Preferences flow so that collecting it yields one Boolean per snapshot, with the mapping
 * done by AbrEnabledCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AbrEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {

	override suspend fun collect(collector: FlowCollector<Boolean>) {
		return upstream.collect(AbrEnabledCollector(collector))
	}
}
