/*
 * Emits the stored maximum ABR kbps for each Preferences snapshot; a missing key emits 0 rather
 * than skipping the emission.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AbrMaxKbpsCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {

	override suspend fun emit(value: Preferences) {
		val integer = (value[AppSettingsStore.KEY_ABR_MAX_KBPS] ?: 0)
		downstream.emit(integer)
	}
}
