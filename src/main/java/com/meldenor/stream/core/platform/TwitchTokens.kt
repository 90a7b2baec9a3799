package com.meldenor.stream.core.platform

/** Twitch OAuth tokens; [expiresAtEpochMs] is when the access token runs out. */
data class TwitchTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochMs: Long,
)

/** The device-code grant's first answer: the code to poll with and what the user must enter. */
data class DeviceCodeResponse(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val intervalSec: Int,
    val expiresInSec: Int,
)

/** One poll of the token endpoint during the device-code grant. */
sealed interface TokenGrantResult {
    data class Success(val tokens: TwitchTokens) : TokenGrantResult
    /** The user hasn't approved yet; poll again after the interval. */
    data object AuthorizationPending : TokenGrantResult
    /** Polling too fast; poll again with a longer interval. */
    data object SlowDown : TokenGrantResult
    /** The grant failed; [isTransient] when retrying may still succeed. */
    data class Failure(val message: String, val isTransient: Boolean = false) : TokenGrantResult
}
