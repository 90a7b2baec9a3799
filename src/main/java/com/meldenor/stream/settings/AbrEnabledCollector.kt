/*
 * Turns each Preferences snapshot into the ABR enabled flag, treating an absent key as true, and
 * forwards it downstream.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AbrEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {

	override suspend fun emit(value: Preferences) {
		val boolean = (value[AppSettingsStore.KEY_ABR_ENABLED] ?: true)
		downstream.emit(boolean)
	}
}
