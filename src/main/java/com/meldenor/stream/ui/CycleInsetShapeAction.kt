/*
 * Callable object that forwards each no-argument call to the held view model's cycleInsetShape.
 */
package com.meldenor.stream.ui

internal class CycleInsetShapeAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cycleInsetShape()
    }
}
