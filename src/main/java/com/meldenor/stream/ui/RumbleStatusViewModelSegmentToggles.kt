/*
 * Packs the five badge segment flags into a BadgeSegments value, in constructor order.
 */
package com.meldenor.stream.ui

internal fun rumbleSegmentToggles(viewers: Boolean, uptime: Boolean, sentiment: Boolean, followers: Boolean, subscribers: Boolean): RumbleStatusViewModel.BadgeSegments =
    RumbleStatusViewModel.BadgeSegments(viewers, uptime, sentiment, followers, subscribers)
