/*
 * Wraps the view model's setChatActive as a (Boolean) -> Unit callback object.
 */
package com.meldenor.stream.ui

internal class RumbleSetChatActiveAction(
    private val viewModel: RumbleStatusViewModel,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        viewModel.setChatActive(active)
    }
}
