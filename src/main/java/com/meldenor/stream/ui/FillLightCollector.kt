/*
 * Saves each fill-light size fraction it receives into the view model's settings store, with no
 * range check here.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FillLightCollector(private val vm: PreviewViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        vm.appSettingsStore.setFillLightSizeFraction(value)
    }
}
