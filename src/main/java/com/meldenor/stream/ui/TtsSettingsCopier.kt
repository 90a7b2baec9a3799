package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.TtsMatchAction
import com.meldenor.stream.ui.PreviewViewModel.TtsSettings

/** Applies the censoring options on top of the base TTS settings. */
internal class TtsSettingsCopier {
    /**
     * Only the three censoring fields change; copy carries every other field of baseSettings over.
     */
    suspend operator fun invoke(
        baseSettings: TtsSettings,
        bannedWords: Set<String>,
        matchAction: TtsMatchAction,
        asteriskAsMatch: Boolean,
    ): TtsSettings =
        baseSettings.copy(
            bannedWords = bannedWords,
            matchAction = matchAction,
            asteriskAsMatch = asteriskAsMatch,
        )
}
