/*
 * Mirrors each emitted theme mode into the app settings store, passing the value through
 * unchanged.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.settings.ThemeMode

import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeCollector(private val viewModel: PreviewViewModel) : FlowCollector<ThemeMode> {
	override suspend fun emit(value: ThemeMode) {
		viewModel.appSettingsStore.mirrorThemeMode(value)
	}
}
