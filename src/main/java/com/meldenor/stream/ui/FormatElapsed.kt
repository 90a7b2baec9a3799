package com.meldenor.stream.ui

import java.util.Locale

/** Stream time as `h:mm:ss`, e.g. 75s → "0:01:15", 3661s → "1:01:01"; negative reads as zero. */
fun formatElapsed(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d:%02d".format(Locale.US, total / 3600, (total % 3600) / 60, total % 60)
}
