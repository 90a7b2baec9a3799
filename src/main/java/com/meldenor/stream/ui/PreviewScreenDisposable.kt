package com.meldenor.stream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the preview lifecycle observer, marks the preview and chat/status view models as
 * no longer resumed and reports that the user has left the preview.
 */
internal class PreviewScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: PreviewViewModel,
    private val kickViewModel: KickChatViewModel,
    private val twitchViewModel: TwitchChatViewModel,
    private val rumbleViewModel: RumbleStatusViewModel,
    private val youtubeStatusViewModel: YouTubeStatusViewModel,
) : DisposableEffectResult {

    /**
     * Runs when the preview leaves composition and undoes the setup that marked these view models
     * resumed.
     */
    override fun dispose() {
        // The observer is removed first, so no lifecycle event reaches it after the view models
        // are marked not resumed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        setResumed(
            viewModel,
            kickViewModel,
            twitchViewModel,
            rumbleViewModel,
            youtubeStatusViewModel,
            resumed = false,
        )
        // Reported last, once every view model is already not resumed.
        viewModel.reportNotAtPreview()
    }
}

/** Marks the preview and the chat and status view models resumed or not, together. */
internal fun setResumed(
    preview: PreviewViewModel,
    kick: KickChatViewModel,
    twitch: TwitchChatViewModel,
    rumble: RumbleStatusViewModel,
    youtubeStatus: YouTubeStatusViewModel,
    resumed: Boolean,
) {
    preview.setScreenResumed(resumed)
    kick.setResumed(resumed)
    twitch.setResumed(resumed)
    rumble.setResumed(resumed)
    youtubeStatus.setResumed(resumed)
}
