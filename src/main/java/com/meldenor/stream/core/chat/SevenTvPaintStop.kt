/*
 * One gradient stop: its position `at` and an RGBA-packed color.
 */
package com.meldenor.stream.core.chat

data class SevenTvPaintStop(val at: Double, val color: Int)
