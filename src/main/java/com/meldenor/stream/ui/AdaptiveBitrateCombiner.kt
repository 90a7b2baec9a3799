package com.meldenor.stream.ui

// Bundles the adaptive-bitrate flag and its two limits into one value.
internal suspend fun combineAdaptiveBitrate(
	enabled: Boolean,
	bitrate: Int,
	ceiling: Int,
): Triple<Boolean, Int, Int> = Triple(enabled, bitrate, ceiling)
