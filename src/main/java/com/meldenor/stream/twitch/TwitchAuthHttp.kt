package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.HttpResponse

/**
 * Form-encoded POST used by the Twitch auth flow.
 * `null` means "no response" (transport error).
 */
interface TwitchAuthHttp {
    /**
     * HTTP error statuses still return a response; null means no response at all.
     */
    suspend fun post(url: String, form: Map<String, String>): HttpResponse?
}
