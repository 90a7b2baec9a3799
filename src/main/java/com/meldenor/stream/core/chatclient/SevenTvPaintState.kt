package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.SevenTvPaint

/**
 * State holder for the 7TV paint pipeline: the [cosmetics] map and, per user, the list of
 * cosmetic ids in [userCosmetics].
 */
internal data class SevenTvPaintState(
    val cosmetics: Map<String, SevenTvPaint> = emptyMap(),
    val userCosmetics: Map<String, List<String>> = emptyMap(),
)
