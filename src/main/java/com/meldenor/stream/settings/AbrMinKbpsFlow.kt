/*
 * Adapts a Preferences flow into an Int flow of minimum ABR kbps, handing each snapshot to
 * AbrMinKbpsCollector when collection begins.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AbrMinKbpsFlow(private val upstream: Flow<Preferences>) : Flow<Int> {

	override suspend fun collect(collector: FlowCollector<Int>) {
		return upstream.collect(AbrMinKbpsCollector(collector))
	}
}
