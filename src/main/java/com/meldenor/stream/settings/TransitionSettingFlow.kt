/*
 * Exposes source transition changes as a TransitionSetting flow; each collect call subscribes to
 * upstream once and wraps the collector in TransitionSettingCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransitionSettingFlow(private val upstream: Flow<Preferences>, private val store: AppSettingsStore) :
		Flow<TransitionSetting> {

	override suspend fun collect(collector: FlowCollector<TransitionSetting>) {
		return upstream.collect(TransitionSettingCollector(collector, store))
	}
}
