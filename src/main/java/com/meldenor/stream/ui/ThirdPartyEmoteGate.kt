package com.meldenor.stream.ui

/** Gate inputs for third-party emotes. */
internal data class ThirdPartyEmoteGate(
    val configured: Boolean,
    val chatOn: Boolean,
    val enabled: Boolean,
    val channelId: String?,
)
