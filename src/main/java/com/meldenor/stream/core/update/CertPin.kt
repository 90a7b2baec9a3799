package com.meldenor.stream.core.update

import java.security.MessageDigest

/** "57:B2:16:…" and "57b216…" both give "57b216…": colons and whitespace go, letters lowercase. */
fun normalizeCertSha256(s: String): String =
    s.filterNot { it == ':' || it.isWhitespace() }.lowercase()

/**
 * True only when both normalize to the same 64 hex characters; compared in constant time.
 */
fun certSha256Matches(pinned: String, actualHex: String): Boolean {
    val a = normalizeCertSha256(pinned)
    val b = normalizeCertSha256(actualHex)
    if (a.length != 64 || b.length != 64) return false
    return MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
