package com.meldenor.stream.ui

import com.meldenor.stream.ui.PreviewViewModel.TtsSettings

/**
 * Builds [TtsSettings] from the basic TTS preferences; the two following flags are
 * `false` and the remaining fields keep their defaults.
 */
internal class TtsSettingsFromFlags {

    /**
     * The two trailing false values fill the next constructor parameters by position.
     */
    suspend operator fun invoke(
        skipBots: Boolean,
        skipEmotes: Boolean,
        skipEmojis: Boolean,
        skipCommands: Boolean,
        voiceName: String,
    ): TtsSettings = TtsSettings(skipBots, skipEmotes, skipEmojis, skipCommands, voiceName, false, false)
}
