package com.meldenor.stream.twitch

/**
 * What Helix calls need from the sign-in: a usable bearer token, refreshed first when it is near
 * expiry, and a way to report that Twitch rejected it.
 */
interface TwitchAuthGate {
    /** The access token to send, or null when not connected (or the refresh failed for good). */
    suspend fun accessTokenOrNull(): String?

    /** Twitch answered 401 to [accessTokenOrNull]'s token; the next call refreshes it first. */
    fun onUnauthorized()
}
