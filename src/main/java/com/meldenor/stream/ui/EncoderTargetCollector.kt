package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.EncoderSurface

import kotlinx.coroutines.flow.FlowCollector

internal object EncoderTargetCollector : FlowCollector<Pair<CompositorEngine?, EncoderSurface?>> {
    override suspend fun emit(value: Pair<CompositorEngine?, EncoderSurface?>) {
        val (e, s) = value
        // Without an engine, the emission is dropped.
        e ?: return
        // A null surface clears any previous encoder target.
        if (s != null) e.setEncoderTarget(s.surface, s.width, s.height) else e.clearEncoderTarget()
    }
}
