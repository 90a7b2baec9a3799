/*
 * Writes each margin pair into the view model's UI state and leaves its other fields as they were.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PipMarginsCollector(private val vm: PreviewViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (marginH, marginV) = value
        // update reruns the copy if another writer changes the state first, so no concurrent
        // change is lost.
        vm._uiState.update { it.copy(insetMarginHpx = marginH, insetMarginVpx = marginV) }
    }
}
