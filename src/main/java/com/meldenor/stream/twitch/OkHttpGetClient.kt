/*
 * Adapts an OkHttpClient to the app's HttpClient interface for GET requests, moving onto the IO
 * dispatcher so the blocking call stays off the caller's thread.
 */
package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.HttpClient
import com.meldenor.stream.core.platform.HttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Live [HttpClient] backed by okhttp3: the call runs on the IO dispatcher. */
class OkHttpGetClient(private val http: OkHttpClient) : HttpClient {
    override suspend fun get(url: String, headers: Map<String, String>): HttpResponse? =
        withContext(Dispatchers.IO) {
            // header() replaces rather than appends, so map keys differing only in case leave one
            // value.
            val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
            http.executeOrNull(req)
        }
}
