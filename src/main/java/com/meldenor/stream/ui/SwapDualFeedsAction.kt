/*
 * Callable object that forwards each no-argument call to the held view model's swapDualFeeds.
 */
package com.meldenor.stream.ui

internal class SwapDualFeedsAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.swapDualFeeds()
    }
}
