package com.meldenor.stream.ui

internal class TtsRandomVoiceCopier : suspend (PreviewViewModel.TtsSettings, Boolean) -> PreviewViewModel.TtsSettings {

    override suspend fun invoke(
        settings: PreviewViewModel.TtsSettings,
        randomVoice: Boolean
    ): PreviewViewModel.TtsSettings {
        // Only the random-voice flag is replaced; every other TTS setting carries over as it was.
        return settings.copy(randomVoice = randomVoice)
    }

}
