/*
 * Passes each ARGB int it receives, unchanged, to the held view model's setFillLightColorArgb.
 */
package com.meldenor.stream.ui

internal class FillLightColorBinding(
    private val receiver: PreviewViewModel,
) : (Int) -> Unit {
    override fun invoke(argb: Int) {
        receiver.setFillLightColorArgb(argb)
    }
}
