package com.meldenor.stream.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each combined active flag to all four chat socket setters. */
internal val ChatSocketsActiveCollector = fun(
    setKickActive: (Boolean) -> Unit,
    setTwitchActive: (Boolean) -> Unit,
    setRumbleChatActive: (Boolean) -> Unit,
    setYoutubeChatActive: (Boolean) -> Unit,
): FlowCollector<Boolean> = FlowCollector { active ->
    setKickActive(active)
    // All four setters receive the same value, so every chat socket starts and stops together.
    setTwitchActive(active)
    setRumbleChatActive(active)
    setYoutubeChatActive(active)
}
