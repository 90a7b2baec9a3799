/*
 * Passes the LUT through while looks are enabled and yields null when they are off.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.PackedLut

internal class LutLooksGate : suspend (PackedLut?, Boolean) -> PackedLut? {

    override suspend fun invoke(
        lut: PackedLut?,
        enabled: Boolean
    ): PackedLut? {
        return if (enabled) lut else null
    }

}
