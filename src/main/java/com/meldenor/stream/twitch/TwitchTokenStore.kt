package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.TwitchTokens

/**
 * Persisted Twitch token storage: read the stored tokens and write/clear them.
 */
interface TwitchTokenStore {
    /**
     * The return type is non-null, so callers always get tokens back.
     */
    suspend fun currentTwitchTokens(): TwitchTokens
    suspend fun setTwitchTokens(tokens: TwitchTokens)
    suspend fun clearTwitchTokens()
}
