/*
 * Passes each resume flag first into the view model's resumed state, then to its background chat
 * engine.
 */
package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AppResumedCollector(private val vm: PreviewViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        vm._screenResumed.value = value
        vm.backgroundChatEngine.setAppResumed(value)
    }
}
