/*
 * Performs a blocking JSON GET through the view model's shared client and wraps the outcome as a
 * RumbleFetch for the caller.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.net.readBoundedLogged
import okhttp3.Request

internal class BodyFetcher(private val model: RumbleStatusViewModel) : suspend (String) -> RumbleStatusViewModel.RumbleFetch {
    override suspend operator fun invoke(url: String): RumbleStatusViewModel.RumbleFetch =
        runCatching {
            // execute() blocks the calling thread and use closes the response; a non-2xx reply
            // keeps its code with a null body, and any exception yields two nulls.
            model.client.newCall(
                Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .build()
            ).execute().use { r ->
                RumbleStatusViewModel.RumbleFetch(
                    body = if (r.isSuccessful) r.body.readBoundedLogged("Rumble") else null,
                    httpCode = r.code
                )
            }
        }.getOrElse { RumbleStatusViewModel.RumbleFetch(null, null) }
}
