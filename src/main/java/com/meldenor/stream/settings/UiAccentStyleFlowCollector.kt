package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector

internal class UiAccentStyleFlowCollector(
    private val collector: FlowCollector<UiAccentStyle>,
) : FlowCollector<AppSettingsStore.UiAccentPrefsRaw> {
    override suspend fun emit(value: AppSettingsStore.UiAccentPrefsRaw) {
        // Unset colors get opaque ARGB defaults. toInt keeps the bits, so 0xFFFFFFFF becomes -1.
        val colorA = value.colorA ?: 0xFFFFFFFF.toInt()
        val colorB = value.colorB ?: 0xFF00E5FF.toInt()
        val colorC = value.colorC ?: 0xFFFF00FF.toInt()
        // Absent flags mean false. Speed defaults to 0.25 and is clamped to 0.02..2.0, so a stored
        // 5.0 becomes 2.0.
        collector.emit(
            UiAccentStyle(
                parseUiAccentMode(value.mode),
                colorA,
                colorB,
                colorC,
                value.thirdColor == true,
                value.animate == true,
                (value.speed ?: 0.25f).coerceIn(0.02f, 2.0f),
            ),
        )
    }
}
