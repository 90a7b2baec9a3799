package com.meldenor.stream.ui

internal class BindBackgroundChatTtsSettings6 : suspend (PreviewViewModel.TtsSettings, Boolean) -> PreviewViewModel.TtsSettings {

    override suspend fun invoke(
        settings: PreviewViewModel.TtsSettings,
        enabled: Boolean
    ): PreviewViewModel.TtsSettings {
        // Only the enabled flag is replaced; every other TTS setting carries over as it was.
        return settings.copy(enabled = enabled)
    }

}
