/*
 * Points the compositor engine at the encoder surface, passing the surface's width and height, or
 * clears the engine's target when there is no surface.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.EncoderSurface

import kotlinx.coroutines.flow.FlowCollector

internal object EncoderTargetCollector : FlowCollector<Pair<CompositorEngine?, EncoderSurface?>> {
    override suspend fun emit(value: Pair<CompositorEngine?, EncoderSurface?>) {
        val (engine, encoderSurface) = value
        // Without an engine there is nothing to retarget, so the whole emission is ignored.
        engine ?: return
        if (encoderSurface != null) engine.setEncoderTarget(encoderSurface.surface, encoderSurface.width, encoderSurface.height) else engine.clearEncoderTarget()
    }
}
