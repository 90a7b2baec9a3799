/*
 * One drop shadow of a 7TV paint; color stays RGBA-packed.
 */
package com.meldenor.stream.core.chat

data class SevenTvPaintShadow(val xOffset: Double, val yOffset: Double, val radius: Double, val color: Int)
