package com.meldenor.stream.settings

/** How [UiAccentStyle] is painted: a solid color or a gradient. */
enum class UiAccentMode { SOLID, GRADIENT }
