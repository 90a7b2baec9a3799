package com.meldenor.stream.ui

internal class BindBackgroundChatTtsSettings7 : suspend (PreviewViewModel.TtsSettings, Boolean) -> PreviewViewModel.TtsSettings {

    override suspend fun invoke(
        settings: PreviewViewModel.TtsSettings,
        readChat: Boolean
    ): PreviewViewModel.TtsSettings {
        // Only readChat is replaced; the enabled flag and other settings carry over.
        return settings.copy(readChat = readChat)
    }

}
