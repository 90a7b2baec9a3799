/*
 * Decodes the stored source transition name from each Preferences snapshot into a
 * TransitionSetting and emits exactly one value per snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionSettingCollector(private val downstream: FlowCollector<TransitionSetting>, private val
		store: AppSettingsStore) : FlowCollector<Preferences> {

	override suspend fun emit(value: Preferences) {
		// A missing or unknown stored name falls back to CROSSFADE
		val transitionSetting = (value[AppSettingsStore.KEY_SOURCE_TRANSITION]?.let { runCatching {
			// valueOf matches constant names exactly, so a name stored with different casing also
			// falls back.
			TransitionSetting.valueOf(it)
		} }?.getOrNull() ?: TransitionSetting.CROSSFADE)
		downstream.emit(transitionSetting)
	}
}
