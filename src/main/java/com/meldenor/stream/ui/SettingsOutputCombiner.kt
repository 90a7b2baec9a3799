/*
 * Bundles engine, settings and streaming flag into one triple, in the order OutputSizeCollector
 * destructures, so one collector sees all three together.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.StreamSettings

internal object SettingsOutputCombiner {
    fun combine(
        activeEngine: CompositorEngine?,
        settings: StreamSettings,
        streaming: Boolean,
    ): Triple<CompositorEngine?, StreamSettings, Boolean> = Triple(activeEngine, settings, streaming)
}
