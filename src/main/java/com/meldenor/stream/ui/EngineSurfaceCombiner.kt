/*
 * Pairs the active engine with the encoder surface, with either side possibly null, in the order
 * EncoderTargetCollector destructures.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.streaming.EncoderSurface

internal object EngineSurfaceCombiner {
    fun combine(
        activeEngine: CompositorEngine?,
        encoderSurface: EncoderSurface?,
    ): Pair<CompositorEngine?, EncoderSurface?> = activeEngine to encoderSurface
}
