/*
 * Wraps the view model's setActive as a (Boolean) -> Unit callback object.
 */
package com.meldenor.stream.ui

internal class TwitchChatSetActiveAction(
    private val viewModel: TwitchChatViewModel,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        viewModel.setActive(active)
    }
}
