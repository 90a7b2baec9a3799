package com.meldenor.stream.settings

import com.meldenor.stream.core.gl.LutPreset

/**
 * LUT choice: built-in preset, mixing strength,
 * and whether a custom LUT should be used instead of the preset.
 */
data class LutSelection(
    val preset: LutPreset = LutPreset.NONE,
    val intensity: Float = FILTER_INTENSITY_DEFAULT,
    val useCustomLut: Boolean = false,
    /** Revision counter of the custom LUT. */
    val customLutRevision: Int = 0,
)

/**
 * Null or unknown names, matched case-sensitively, fall back to NONE.
 */
fun parseLutPreset(raw: String?): LutPreset = LutPreset.fromName(raw)
