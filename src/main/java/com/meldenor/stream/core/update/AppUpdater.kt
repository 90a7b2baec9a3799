package com.meldenor.stream.core.update

fun lastVersionSegment(versionName: String): String {
    val after = versionName.substringAfterLast('.')
    val numeric = after.takeWhile { it.isDigit() }
    // For example "1.2.34-beta" gives "34", "1.2.rc" gives "rc", and "1.2." gives "unknown".
    return numeric.ifEmpty { after }.ifEmpty { "unknown" }
}
