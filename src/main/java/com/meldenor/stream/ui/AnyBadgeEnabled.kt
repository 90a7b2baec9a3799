package com.meldenor.stream.ui

// True when any of the three badge toggles is enabled.
internal object AnyBadgeEnabled {
    /**
     * False only when all three toggles are off.
     */
    operator fun invoke(age: Boolean, sub: Boolean, following: Boolean): Boolean =
        age || sub || following
}
