/*
 * Wraps the view model's setChatActive as a (Boolean) -> Unit callback object.
 */
package com.meldenor.stream.ui

internal class YouTubeSetChatActiveAction(
    private val viewModel: YouTubeChatViewModel,
) : (Boolean) -> Unit {
    override fun invoke(active: Boolean) {
        viewModel.setChatActive(active)
    }
}
