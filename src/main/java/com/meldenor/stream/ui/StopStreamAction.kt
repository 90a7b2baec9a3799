/*
 * Callable object that forwards each no-argument call to the held view model's stopStream.
 */
package com.meldenor.stream.ui

internal class StopStreamAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.stopStream()
    }
}
