package com.meldenor.stream.ui

import com.meldenor.stream.ui.PreviewViewModel.TtsSettings

/**
 * Builds [TtsSettings] from the basic TTS preferences; announceSender and randomVoice are
 * `false` and the remaining fields keep their defaults.
 */
internal class TtsSettingsFromFlags {

    /**
     * Named arguments, as the parameters come in another order than the constructor's.
     */
    suspend operator fun invoke(
        skipBots: Boolean,
        skipEmotes: Boolean,
        skipEmojis: Boolean,
        skipCommands: Boolean,
        voiceName: String,
    ): TtsSettings = TtsSettings(
        skipEmotes = skipEmotes, skipBots = skipBots, announceSender = false, skipCommands = skipCommands,
        voiceName = voiceName, randomVoice = false, skipEmojis = skipEmojis,
    )
}
