package com.meldenor.stream.core.platform

/** Minimal GET used by the platform clients, so tests can hand in canned responses. */
interface HttpClient {
    /** Null means no response at all (transport failure); HTTP errors still return a response. */
    suspend fun get(url: String, headers: Map<String, String>): HttpResponse?
}

/** A response's status [code] and its (bounded) [body], when one was read. */
data class HttpResponse(val code: Int, val body: String?) {
    val isSuccessful: Boolean get() = code in 200..299
}
