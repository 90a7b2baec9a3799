/*
 * Copies each torch flag into both the active and the intent state, so both hold that value
 * afterwards.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class TorchCollector(private val vm: PreviewViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        vm._torchActive.value = value
        vm._torchIntent.value = value
    }
}
