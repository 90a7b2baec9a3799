/*
 * Emits the stored minimum ABR kbps for each Preferences snapshot, substituting
 * AdaptiveBitratePrefs.DEFAULT_MIN_BITRATE_KBPS when the key is absent, so collectors get a value
 * even before any write.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AbrMinKbpsCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {

	override suspend fun emit(value: Preferences) {
		val integer = (value[AppSettingsStore.KEY_ABR_MIN_KBPS] ?: AdaptiveBitratePrefs.DEFAULT_MIN_BITRATE_KBPS)
		downstream.emit(integer)
	}
}
