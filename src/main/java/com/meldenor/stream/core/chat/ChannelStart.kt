package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** How often a live badge is re-rendered so its uptime keeps counting between polls. */
const val LIVE_TICK_MS = 1_000L

/**
 * Parses a platform's stream-start (or message) stamp to epoch-millis. ISO-8601 with `Z` or an
 * offset is read as given; a stamp without a zone, or with a space instead of `T` (Kick's
 * `2024-05-01 18:30:00`), is read as UTC. Null, blank or unparseable gives null.
 */
fun parseChannelStartMs(s: String?): Long? {
    val text = s?.trim()?.replaceFirst(' ', 'T')?.takeIf { it.isNotEmpty() } ?: return null
    return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
}
