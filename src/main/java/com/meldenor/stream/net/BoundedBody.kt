package com.meldenor.stream.net

import android.util.Log
import okhttp3.ResponseBody
import okio.Buffer
import java.io.IOException

/** Largest body the chat and sign-in clients read: 1 MiB. */
const val MAX_BODY_BYTES: Long = 1L shl 20

/**
 * Reads at most [maxBytes] of this body in its declared charset (UTF-8 by default). A null body,
 * a larger one or an I/O error gives null and a warning under [tag]; the body itself is never logged.
 */
fun ResponseBody?.readBoundedLogged(tag: String, maxBytes: Long = MAX_BODY_BYTES): String? {
    if (this == null) return null
    return try {
        val buffer = Buffer()
        val source = source()
        // One byte past the limit tells an oversized body from one that is exactly maxBytes long.
        while (buffer.size <= maxBytes && source.read(buffer, 8192L) != -1L) Unit
        if (buffer.size > maxBytes) {
            Log.w(tag, "response body over $maxBytes bytes; dropped")
            null
        } else {
            buffer.readString(contentType()?.charset() ?: Charsets.UTF_8)
        }
    } catch (e: IOException) {
        Log.w(tag, "response body unreadable: ${e.javaClass.simpleName}")
        null
    }
}
