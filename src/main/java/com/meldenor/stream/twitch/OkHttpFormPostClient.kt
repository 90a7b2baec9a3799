package com.meldenor.stream.twitch

import com.meldenor.stream.core.platform.HttpResponse
import com.meldenor.stream.net.readBoundedLogged
import java.util.concurrent.CancellationException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** Live [TwitchAuthHttp] backed by okhttp3 (form-encoded POST). */
class OkHttpFormPostClient(private val http: OkHttpClient) : TwitchAuthHttp {
    override suspend fun post(url: String, form: Map<String, String>): HttpResponse? {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(url).post(body).build()
        return http.executeOrNull(req)
    }
}

/** Runs [req] to its code and bounded body; null when the call fails. */
internal fun OkHttpClient.executeOrNull(req: Request): HttpResponse? = try {
    // execute() blocks until the call ends, and use closes the response even when reading
    // the body throws.
    newCall(req).execute().use { resp ->
        HttpResponse(resp.code, resp.body.readBoundedLogged("Twitch"))
    }
} catch (e: CancellationException) {
    // Cancellation is rethrown so the coroutine still stops instead of reporting null.
    throw e
} catch (_: Exception) {
    null
}
