package com.meldenor.stream.ui

internal class TtsSkipEmojisCopier : suspend (PreviewViewModel.TtsSettings, Boolean) -> PreviewViewModel.TtsSettings {

    override suspend fun invoke(
        settings: PreviewViewModel.TtsSettings,
        skipEmojis: Boolean
    ): PreviewViewModel.TtsSettings {
        // Only skipEmojis is replaced; the random-voice flag and other settings carry over.
        return settings.copy(skipEmojis = skipEmojis)
    }

}
