/*
 * Combines URL non-blankness with the enabled and active flags into the triple EmoteLoader
 * unpacks.
 */
package com.meldenor.stream.ui

internal class FlagsTriple : suspend (String, Boolean, Boolean) -> Triple<Boolean, Boolean, Boolean> {
    override suspend operator fun invoke(url: String, enabled: Boolean, active: Boolean) =
        Triple(url.isNotBlank(), enabled, active)
}
