/*
 * Passes each float fraction, unchanged and without a range check here, to
 * setFillLightSizeFraction.
 */
package com.meldenor.stream.ui

internal class FillLightSizeBinding(
    private val receiver: PreviewViewModel,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        receiver.setFillLightSizeFraction(fraction)
    }
}
