/*
 * True when at least one of the five badge toggles is on, and false only when every one is off.
 */
package com.meldenor.stream.ui

internal class RumbleAnyBadgeEnabled : suspend (Boolean, Boolean, Boolean, Boolean, Boolean) -> Boolean {
    override suspend operator fun invoke(
        showBotChip: Boolean, showStatusChip: Boolean,
        showStatusDetail: Boolean,
        showHostChip: Boolean,
        showDiag: Boolean,
    ) = showBotChip || showStatusChip || showStatusDetail || showHostChip || showDiag
}
