/*
 * Wraps the view model's setActive as a (Boolean) -> Unit callback.
 */
package com.meldenor.stream.ui

internal class KickChatSetActiveAction(
    private val viewModel: KickChatViewModel,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        viewModel.setActive(active)
    }
}
