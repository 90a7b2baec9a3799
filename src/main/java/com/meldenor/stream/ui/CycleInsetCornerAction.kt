/*
 * Callable object that forwards each no-argument call to the held view model's cycleInsetCorner.
 */
package com.meldenor.stream.ui

internal class CycleInsetCornerAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cycleInsetCorner()
    }
}
