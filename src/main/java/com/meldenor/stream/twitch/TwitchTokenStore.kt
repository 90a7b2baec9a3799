package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.TwitchTokens

/**
 * Persisted Twitch token storage: read the stored tokens and write/clear them.
 */
interface TwitchTokenStore {
    /**
     * Null when no tokens are stored, which is the normal state before the first connect.
     */
    suspend fun currentTwitchTokens(): TwitchTokens?
    suspend fun setTwitchTokens(tokens: TwitchTokens)
    suspend fun clearTwitchTokens()
}
