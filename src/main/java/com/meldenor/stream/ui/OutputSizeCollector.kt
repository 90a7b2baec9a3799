/*
 * Applies the settings' width and height as the engine's configured output size, but only while
 * streaming.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.StreamSettings

import kotlinx.coroutines.flow.FlowCollector

internal object OutputSizeCollector : FlowCollector<Triple<CompositorEngine?, StreamSettings, Boolean>> {
    override suspend fun emit(value: Triple<CompositorEngine?, StreamSettings, Boolean>) {
        val (engine, settings, streaming) = value
        // While not streaming, size changes are ignored and the engine keeps whatever output size
        // it already had.
        if (!streaming) return
        // A null engine skips the call quietly.
        engine?.setConfiguredOutputSize(settings.width, settings.height)
    }
}
