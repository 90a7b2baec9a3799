/*
 * Wraps the view model's toggleMute as a no-argument callback object.
 */
package com.meldenor.stream.ui

internal class ToggleMuteAction(
    private val viewModel: PreviewViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMute()
    }
}
