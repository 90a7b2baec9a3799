/*
 * Callable object that forwards each no-argument call to the held view model's startStream.
 */
package com.meldenor.stream.ui

internal class StartStreamAction(
    private val receiver: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.startStream()
    }
}
